package phone;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import java.util.Locale;

/** The E.164 form of a number, read in the country of the SIM (else of the locale). */
public final class NumberNormalizer {
    private NumberNormalizer() {
    }

    public static String normalize(Context context, String number) {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        String country = telephony != null ? telephony.getSimCountryIso() : null;
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        return PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.ROOT));
    }
}
