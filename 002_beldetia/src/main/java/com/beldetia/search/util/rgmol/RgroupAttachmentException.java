/*
 * Checked exception reporting invalid R-group attachments; its protected constructor limits
 * creation to this package and subclasses.
 */
package com.beldetia.search.util.rgmol;

/**
 * Exception for illegal Rgroup attachment.
 */
public class RgroupAttachmentException extends Exception {

    private static final long serialVersionUID = -1906901566846218682L;

    protected RgroupAttachmentException(String message) {
        super(message);
    }
}
