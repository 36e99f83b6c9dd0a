/*
 * Starts the Spring application context, which builds the directory watcher and the XML uploader
 * at startup.
 */
package com.evvalor.xmlwatcher;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class XmlwatcherApplication {

	public static void main(String[] args) {
		SpringApplication.run(XmlwatcherApplication.class, args);
	}

}
