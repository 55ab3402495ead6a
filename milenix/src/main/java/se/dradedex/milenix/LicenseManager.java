/*
 * Contract for license validity and user identity queries, with listener registration for property
 * changes named by the two constants declared here.
 */
package se.dradedex.milenix;

import java.beans.PropertyChangeListener;

public interface LicenseManager {
    String LICENSE_VALID_PROPERTY = "licenseValid";
    String IDENTIFIED_PROPERTY = "identified";

    boolean isLicenseValid();

    String getLicenseCode();

    String getUserName();

    int getUserId();

    boolean isOldDonor();

    void addPropertyChangeListener(PropertyChangeListener pl);

    void addPropertyChangeListener(String property, PropertyChangeListener pl);

    void removePropertyChangeListener(PropertyChangeListener pl);
}
