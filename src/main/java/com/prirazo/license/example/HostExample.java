package com.prirazo.license.example;

import com.prirazo.license.common.domain.V2Apply;
import com.prirazo.license.common.exception.LicenseException;
import com.prirazo.license.parser.LicenseIf;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does a host's part for the V2 license: starts the bean licenseIf, imports the license file named
 * by the first argument when one is given, and prints what the dongle and its license say.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                "com.prirazo.license.parser.impl");
        try {
            LicenseIf license = context.getBean("licenseIf", LicenseIf.class);
            if (args.length > 0) {
                license.importLicense(Files.readAllBytes(Paths.get(args[0])));
            }
            System.out.println("hid: " + license.getHid());
            System.out.println("product key: " + new String(license.getProductKey(new V2Apply())));
            try {
                System.out.println("checkLicense: " + license.checkLicense());
                System.out.println("end date: " + license.getEndDate());
            } catch (LicenseException e) {
                System.out.println("checkLicense: " + e);
            }
        } finally {
            context.close();
        }
    }
}
