/*
 * Starts the Spring Boot application with scheduled and asynchronous methods enabled,
 * configuration-properties classes found by scanning, and Boot's default in-memory user details
 * setup left out.
 */
package com.miterel.udms;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(exclude = UserDetailsServiceAutoConfiguration.class)
@ConfigurationPropertiesScan
@EnableScheduling
@EnableAsync
public class UdmsApplication {
    public static void main(String[] args) {
        SpringApplication.run(UdmsApplication.class, args);
    }
}
