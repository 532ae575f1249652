/*
 * Turns license date strings into millisecond limits and classifies licenses as expired, in a
 * grace period, or past their support date compared with the build date. The expiration,
 * supportExpiration and exactExpiration fields are scratch values: every License-based check first
 * calls setExpirationInMs to overwrite them, then reads them right away. TechnicalLicense checks
 * use limits already copied onto that object by setExpirationTime. The build time is parsed once
 * and cached.
 */
package beldetia.license;

import beldetia.marvin.VersionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LicenseStateChecker {

    private static long versionTime = 0;
    private static long expiration;
    private static long supportExpiration;
    private static long exactExpiration;

    /**
     * Computes all three limits from the License and copies them onto the TechnicalLicense, so its
     * later checks need no date parsing.
     */
    public static void setExpirationTime(License lic, TechnicalLicense tlic) {
        setExpirationInMs(lic);
        tlic.setExactExpiration(exactExpiration);
        tlic.setExpiration(expiration);
        tlic.setSupportExpiration(supportExpiration);
    }

    /**
     * Resets all three limits to 0, then fills the support limit and the main limits in two
     * passes.
     */
    private static void setExpirationInMs(License lic) {
        expiration = 0;
        supportExpiration = 0;
        exactExpiration = 0;
        setExpirationInMs(lic, true);
        setExpirationInMs(lic, false);
    }

    /**
     * "never" in any letter case gives Long.MAX_VALUE. Otherwise a "yyyy-MM-dd" date D is parsed
     * at local midnight: exactExpiration is D itself, and expiration is D plus 7 days for
     * "Evaluation" terms or D plus 30 days for any other term; a date that does not parse throws
     * RuntimeException.
     */
    private static void setExpirationInMs(License lic, boolean upgrade) {
            String date = upgrade?lic.getSupportExpirationDate():lic.getExpirationDate();
            if (date.toLowerCase().equals("never")) {
                if (upgrade) {
                    supportExpiration = Long.MAX_VALUE;
                } else {
                    expiration = Long.MAX_VALUE;
                    exactExpiration = Long.MAX_VALUE;
                }
                return;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date expTime;
            try {
                expTime = sdf.parse(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            Calendar expDate = Calendar.getInstance();
            expDate.setTime(expTime);
            if (!upgrade) {
                exactExpiration = expDate.getTimeInMillis();
            }
            // grace period after the stated date
            if (lic.getLicenseTerm().equals("Evaluation")) {
                expDate.add(Calendar.DATE, 7);
            } else {
                expDate.add(Calendar.DATE, 30);
            }
            if (upgrade) {
                supportExpiration = expDate.getTimeInMillis();
            } else {
                expiration = expDate.getTimeInMillis();
            }
        }


    public static boolean isExpired(License lic, long timeStamp) {
        setExpirationInMs(lic);
        // A time equal to the limit still counts as not expired.
        return timeStamp > expiration;
    }

    public static boolean isExpired(License lic) {
        return isExpired(lic, System.currentTimeMillis());
    }

    public static boolean isAboutToExpire(License lic, long timeStamp) {
        setExpirationInMs(lic);
        // True only strictly between the stated date and the end of the grace period; for a
        // non-evaluation license that is the 30 days after D.
        return (timeStamp > exactExpiration && timeStamp < expiration);
    }

    public static boolean isAboutToExpire(License lic) {
        return isAboutToExpire(lic, System.currentTimeMillis());
    }

    public static boolean isUpgradeExpired(License lic) {
       setExpirationInMs(lic);
       // Compares the build date of this software with the support limit, which also includes the
       // grace days.
       return getVersionTime() > supportExpiration;
    }


    public static boolean isExpired(TechnicalLicense tlic) {
        return isExpired(tlic, System.currentTimeMillis());
    }

    public static boolean isExpired(TechnicalLicense tlic, long timeStamp) {
        return timeStamp > tlic.getExpiration();
    }

    public static boolean isAboutToExpire(TechnicalLicense tlic, long timeStamp) {
        return (timeStamp > tlic.getExactExpiration() && timeStamp < tlic.getExpiration());
    }

    public static boolean isAboutToExpire(TechnicalLicense tlic) {
        return isAboutToExpire(tlic, System.currentTimeMillis());
    }

    public static boolean isUpgradeExpired(TechnicalLicense tlic) {
       return getVersionTime() > tlic.getSupportExpiration();
    }

    /**
     * A value of 0 means not yet parsed; a build date that does not parse throws RuntimeException.
     */
    private static long getVersionTime() {
        if (versionTime == 0) {
            String buildDate = VersionInfo.buildDate();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date versionDate;
                try {
                    versionDate = sdf.parse(buildDate);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                versionTime = versionDate.getTime();
        }
        return versionTime;
    }



    /**
     * Reuses the stored state text when the last update is less than 36000 ms old, that is 36
     * seconds.
     */
    public static String getValidationState(License lic) {
    	long now = System.currentTimeMillis();
    	// reuse the cached state if it was updated recently
    	if (now - lic.lastStateUpdate < 36000) {
            return lic.getStateText();
        }
        setValidationState(lic, now);
        return lic.getStateText();
    }

    /**
     * State codes follow this order of checks: 3 expired, 4 in grace period, 2 not verified, 1
     * verified.
     */
    private static void setValidationState(License lic, long timeStamp) {
        if (timeStamp == 0) {
            setValidationState(lic, System.currentTimeMillis());
        }

        if (isExpired(lic, timeStamp)) {
            lic.setState(3);
        } else if (isAboutToExpire(lic, timeStamp)) {
            lic.setState(4);
        } else if (!lic.validated) {
        	lic.setState(2);
        } else {
        	lic.setState(1);
        }
    }
}
