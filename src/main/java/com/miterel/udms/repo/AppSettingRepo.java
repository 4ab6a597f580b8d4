/*
 * Spring Data repository for AppSetting rows keyed by a String id.
 */
package com.miterel.udms.repo;

import com.miterel.udms.model.AppSetting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppSettingRepo extends JpaRepository<AppSetting, String> {}
