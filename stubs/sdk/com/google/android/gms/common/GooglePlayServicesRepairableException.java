// Stand-in for Play services' GooglePlayServicesRepairableException (checked).
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
