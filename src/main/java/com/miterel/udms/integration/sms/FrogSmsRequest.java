package com.miterel.udms.integration.sms;

/** JSON body posted to the Frog send endpoint. */
public record FrogSmsRequest(String destination, String message, String senderId) {
}
