/*
 * Declares six purpose constants that have no fields or behaviour of their own.
 */
package de.ixsavel.stb.api;

public enum PurposeType {

    HKS3,

    HKS4,

    HKS3_UPDATE,


    UPDATE,

    HKS3_NTP,

    TLS,


}
