/*
 * Contract for sending one text message to a phone number and reporting the outcome.
 */
package com.miterel.udms.integration.sms;

public interface FrogSmsClient {

    SmsSendResult sendSms(String phoneNumber, String message);
}
