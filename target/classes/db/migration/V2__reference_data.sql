-- Reference data the code expects at start: roles, departments, categories with prices,
-- the GOVERNANCE_CHAIN approval route, allowed file types and the demo roles' permissions.
-- SUPER_ADMIN, VC and IT_ADMIN receive every permission from PermissionLoaderService at start.

insert into roles (code, name, description, system_role) values
  ('SUPER_ADMIN', 'Super Administrator', 'Full access to the system', true),
  ('VC', 'Vice-Chancellor', 'Full access; final approval level', true),
  ('PRO_VC', 'Pro Vice-Chancellor', 'Approves at the Pro-VC level', true),
  ('REGISTRAR', 'Registrar', 'Approves at the registry level', true),
  ('FINANCE', 'Finance Officer', 'Sees payments and revenue', true),
  ('DEAN', 'Dean', 'Faculty dean', true),
  ('RECORDS_OFFICER', 'Records Officer', 'Files records and manages libraries', true),
  ('IT_ADMIN', 'IT Administrator', 'Full access to the system', true),
  ('STUDENT', 'Student', 'Requests and pays for own documents', true);

insert into departments (code, name, type, active) values
  ('VC_OFFICE', 'Office of the Vice-Chancellor', 'NON_ACADEMIC', true),
  ('PRO_VC_OFFICE', 'Office of the Pro Vice-Chancellor', 'NON_ACADEMIC', true),
  ('REGISTRY', 'Registry', 'NON_ACADEMIC', true),
  ('FINANCE_DEPT', 'Finance Department', 'NON_ACADEMIC', true),
  ('BUS', 'School of Business', 'ACADEMIC', true),
  ('ACAD_REG', 'Academic Registry', 'NON_ACADEMIC', true),
  ('LAW', 'Faculty of Law', 'ACADEMIC', true),
  ('IT', 'IT Services', 'NON_ACADEMIC', true);

insert into document_categories (code, name, active, audience, for_request, for_upload, payment_required, current_price, currency) values
  ('STUDENT_RECORDS', 'Student Records', true, 'BOTH', true, true, true, 50.00, 'GHS'),
  ('COUNCIL', 'Council', true, 'ADMIN', false, true, false, null, 'GHS'),
  ('FINANCE_CAT', 'Finance', true, 'ADMIN', false, true, false, null, 'GHS'),
  ('ACCREDITATION', 'Accreditation', true, 'ADMIN', false, true, false, null, 'GHS'),
  ('DISCIPLINARY', 'Disciplinary', true, 'ADMIN', false, true, false, null, 'GHS'),
  ('STAFF_RECORDS', 'Staff Records', true, 'ADMIN', false, true, false, null, 'GHS'),
  ('POLICIES', 'Policies', true, 'ADMIN', false, true, false, null, 'GHS'),
  ('EXAMS', 'Exams', true, 'BOTH', true, true, false, null, 'GHS');

insert into category_price_history (category_id, price, currency, effective_from)
  select id, current_price, currency, now() from document_categories where payment_required;

insert into approval_setups (code, name, active, number_of_levels, created_at) values
  ('GOVERNANCE_CHAIN', 'Governance chain', true, 3, now());

insert into approval_level_steps (setup_id, level_number, label, department_id)
  select s.id, l.level_number, l.label, d.id
  from approval_setups s
  cross join (values (1, 'Registry review', 'REGISTRY'),
                     (2, 'Pro-VC review', 'PRO_VC_OFFICE'),
                     (3, 'VC approval', 'VC_OFFICE')) as l(level_number, label, dept)
  join departments d on d.code = l.dept
  where s.code = 'GOVERNANCE_CHAIN';

insert into allowed_file_types (code, label, extension, mime_type, max_size_mb, active) values
  ('PDF', 'PDF document', 'pdf', 'application/pdf', 25, true),
  ('DOCX', 'Word document', 'docx', 'application/vnd.openxmlformats-officedocument.wordprocessingml.document', 25, true),
  ('XLSX', 'Excel workbook', 'xlsx', 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet', 25, true),
  ('PNG', 'PNG image', 'png', 'image/png', 25, true),
  ('JPG', 'JPEG image', 'jpg', 'image/jpeg', 25, true);

insert into permissions (permission_code, description) values
  ('DOCUMENT_VIEW', 'View documents'),
  ('DOCUMENT_CREATE', 'Create documents and requests'),
  ('DOCUMENT_MANAGE', 'Manage all documents'),
  ('DOCUMENT_SHARE', 'Share documents with collaborators'),
  ('DOCUMENT_RECORD_VIEW', 'View filed records'),
  ('DOCUMENT_RECORD_MANAGE', 'File and manage records'),
  ('RECORD_LIBRARY_VIEW', 'View record libraries'),
  ('RECORD_LIBRARY_MANAGE', 'Manage record libraries'),
  ('RECORD_LIBRARY_SHARE', 'Share record libraries'),
  ('CATEGORY_VIEW', 'View document categories'),
  ('FILE_TYPE_VIEW', 'View allowed file types'),
  ('DEPARTMENT_VIEW', 'View departments'),
  ('USER_VIEW', 'View users'),
  ('APPROVAL_REQUEST_VIEW', 'View approval requests'),
  ('APPROVAL_REQUEST_SUBMIT', 'Submit approval requests'),
  ('APPROVAL_ACTION_DECIDE', 'Decide approval requests'),
  ('WORKFLOW_VIEW', 'View approval routes'),
  ('PAYMENT_VIEW', 'View payments'),
  ('FINANCE_VIEW', 'View revenue'),
  ('AUDIT_VIEW', 'View audit events');

insert into role_permissions (role_id, permission_id)
  select r.id, p.id
  from (values
    ('STUDENT', 'DOCUMENT_VIEW'), ('STUDENT', 'DOCUMENT_CREATE'), ('STUDENT', 'CATEGORY_VIEW'),
    ('STUDENT', 'FILE_TYPE_VIEW'), ('STUDENT', 'APPROVAL_REQUEST_VIEW'), ('STUDENT', 'APPROVAL_REQUEST_SUBMIT'),
    ('PRO_VC', 'DOCUMENT_VIEW'), ('PRO_VC', 'DOCUMENT_CREATE'), ('PRO_VC', 'CATEGORY_VIEW'), ('PRO_VC', 'FILE_TYPE_VIEW'),
    ('PRO_VC', 'DEPARTMENT_VIEW'), ('PRO_VC', 'USER_VIEW'), ('PRO_VC', 'APPROVAL_REQUEST_VIEW'),
    ('PRO_VC', 'APPROVAL_REQUEST_SUBMIT'), ('PRO_VC', 'APPROVAL_ACTION_DECIDE'), ('PRO_VC', 'WORKFLOW_VIEW'),
    ('REGISTRAR', 'DOCUMENT_VIEW'), ('REGISTRAR', 'DOCUMENT_CREATE'), ('REGISTRAR', 'CATEGORY_VIEW'), ('REGISTRAR', 'FILE_TYPE_VIEW'),
    ('REGISTRAR', 'DEPARTMENT_VIEW'), ('REGISTRAR', 'USER_VIEW'), ('REGISTRAR', 'APPROVAL_REQUEST_VIEW'),
    ('REGISTRAR', 'APPROVAL_REQUEST_SUBMIT'), ('REGISTRAR', 'APPROVAL_ACTION_DECIDE'), ('REGISTRAR', 'WORKFLOW_VIEW'),
    ('DEAN', 'DOCUMENT_VIEW'), ('DEAN', 'DOCUMENT_CREATE'), ('DEAN', 'CATEGORY_VIEW'), ('DEAN', 'FILE_TYPE_VIEW'),
    ('DEAN', 'DEPARTMENT_VIEW'), ('DEAN', 'APPROVAL_REQUEST_VIEW'), ('DEAN', 'APPROVAL_REQUEST_SUBMIT'),
    ('DEAN', 'APPROVAL_ACTION_DECIDE'),
    ('FINANCE', 'DOCUMENT_VIEW'), ('FINANCE', 'CATEGORY_VIEW'), ('FINANCE', 'APPROVAL_REQUEST_VIEW'),
    ('FINANCE', 'PAYMENT_VIEW'), ('FINANCE', 'FINANCE_VIEW'), ('FINANCE', 'AUDIT_VIEW'),
    ('RECORDS_OFFICER', 'DOCUMENT_VIEW'), ('RECORDS_OFFICER', 'DOCUMENT_CREATE'), ('RECORDS_OFFICER', 'DOCUMENT_SHARE'),
    ('RECORDS_OFFICER', 'DOCUMENT_RECORD_VIEW'), ('RECORDS_OFFICER', 'DOCUMENT_RECORD_MANAGE'),
    ('RECORDS_OFFICER', 'RECORD_LIBRARY_VIEW'), ('RECORDS_OFFICER', 'RECORD_LIBRARY_MANAGE'),
    ('RECORDS_OFFICER', 'RECORD_LIBRARY_SHARE'), ('RECORDS_OFFICER', 'CATEGORY_VIEW'), ('RECORDS_OFFICER', 'FILE_TYPE_VIEW'),
    ('RECORDS_OFFICER', 'DEPARTMENT_VIEW'), ('RECORDS_OFFICER', 'USER_VIEW'), ('RECORDS_OFFICER', 'APPROVAL_REQUEST_VIEW'),
    ('RECORDS_OFFICER', 'APPROVAL_REQUEST_SUBMIT')
  ) as g(role_code, permission_code)
  join roles r on r.code = g.role_code
  join permissions p on p.permission_code = g.permission_code;
