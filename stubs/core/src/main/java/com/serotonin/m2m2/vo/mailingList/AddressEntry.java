package com.serotonin.m2m2.vo.mailingList;

import java.util.Set;

/** Stand-in core: an email address. */
public class AddressEntry extends EmailRecipient {
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int getRecipientType() {
        return TYPE_ADDRESS;
    }

    @Override
    public String getReferenceAddress() {
        return address;
    }

    @Override
    public void appendAddresses(Set<String> addresses) {
        if (address != null)
            addresses.add(address);
    }
}
