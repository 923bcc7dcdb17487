package com.norsazo.cooper.infrastructure.ordertesters;

/**
 * Where testers paid by card are sent, as entered on the delivery details screen.
 */
public class DeliveryAddress {
    /**
     * These are plain fields with no checks made here. Any of them may be null.
     */
    public String title;
    public String firstName;
    public String lastName;
    public String email;
    public String street;
    public String town;
    public String county;
    public String postcode;
}
