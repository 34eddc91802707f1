/*
 * Holds one picked contact in plain fields, filled through setters and adders. Gson reads the
 * fields by name to build the page's JSON; both lists start empty and keep the order in which
 * entries are added.
 */
package com.jalretia;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact picked on the device, handed to the page as JSON (firstName, lastName, emails and
 * phoneNumbers, each with value and label).
 */
public class Contact {

    private String firstName;
    private String lastName;
    private final List<Email> emails = new ArrayList<>();
    private final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void addEmail(Email email) {
        emails.add(email);
    }

    public void addPhoneNumber(PhoneNumber phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    /** An email address or phone number with its type label. */
    static class Entry {
        /**
         * Kept in the base class so Email and PhoneNumber serialize with the same value and label
         * fields.
         */
        private String value;
        private String label;

        public void setValue(String value) {
            this.value = value;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    public static class Email extends Entry {
    }

    public static class PhoneNumber extends Entry {
    }
}
