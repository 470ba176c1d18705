/*
 * Builds a one-shot snapshot of the current cellular state from the telephony service. It gathers
 * the operator name, the country and network codes split out of the numeric operator string, the
 * GSM cell id and location area code, and the dBm level of the first reported signal entry. One
 * process-wide instance is created lazily under a lock and keeps the application context. Each
 * getCellInfo call reads everything fresh. Any value the platform reports as missing or unknown
 * becomes null in the immutable result instead of a sentinel number.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public class TelephonyInfoProvider {

    private static TelephonyInfoProvider sInstance;

    private final Context mContext;

    private TelephonyInfoProvider(Context context) {
        mContext = context;
    }

    public static synchronized TelephonyInfoProvider getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context stops the singleton from holding whatever component
            // first asked for it; later calls ignore their context argument.
            sInstance = new TelephonyInfoProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    public CellInfoSnapshot getCellInfo() {
        final TelephonyManager manager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // the operator code is the country code (three digits) followed by the network code
        final String operator = manager.getNetworkOperator();
        Integer countryCode = null;
        Integer operatorId = null;
        // Only strings of exactly five or six digits are split: "310260" gives 310 and 260, while
        // an empty string or "250F1" leaves both codes null.
        if (operator != null && operator.matches("\\d{5,6}")) {
            countryCode = Integer.valueOf(operator.substring(0, 3));
            operatorId = Integer.valueOf(operator.substring(3));
        }

        Integer cellId = null;
        Integer locationAreaCode = null;
        final CellLocation location = manager.getCellLocation();
        // A null location or a non-GSM one fails this test and leaves both fields null.
        if (location instanceof GsmCellLocation) {
            final GsmCellLocation gsmLocation = (GsmCellLocation) location;
            // GsmCellLocation reports -1 for an unknown cell id or area code, so -1 maps to null.
            cellId = knownOrNull(gsmLocation.getCid(), -1);
            locationAreaCode = knownOrNull(gsmLocation.getLac(), -1);
        }

        Integer signalStrength = null;
        final SignalStrength strength = manager.getSignalStrength();
        if (strength != null) {
            final List<CellSignalStrength> strengths = strength.getCellSignalStrengths();
            // Only the first entry is used; an empty list leaves the strength null.
            if (!strengths.isEmpty()) {
                signalStrength = knownOrNull(strengths.get(0).getDbm(), CellInfo.UNAVAILABLE);
            }
        }

        return new CellInfoSnapshot(manager.getNetworkOperatorName(), operatorId, countryCode,
                cellId, locationAreaCode, signalStrength);
    }

    /**
     * Boxes the value unless it equals the sentinel: knownOrNull(-1, -1) is null,
     * knownOrNull(1234, -1) is 1234.
     */
    private static Integer knownOrNull(int value, int unknown) {
        return value != unknown ? Integer.valueOf(value) : null;
    }

    public static class CellInfoSnapshot {
        private final String mOperatorName;
        private final Integer mOperatorId;
        private final Integer mCountryCode;
        private final Integer mCellId;
        private final Integer mLocationAreaCode;
        private final Integer mSignalStrength;

        CellInfoSnapshot(String operatorName, Integer operatorId, Integer countryCode,
                         Integer cellId, Integer locationAreaCode, Integer signalStrength) {
            mOperatorName = operatorName;
            mOperatorId = operatorId;
            mCountryCode = countryCode;
            mCellId = cellId;
            mLocationAreaCode = locationAreaCode;
            mSignalStrength = signalStrength;
        }

        public String operatorName() {
            return mOperatorName;
        }

        public Integer operatorId() {
            return mOperatorId;
        }

        public Integer countryCode() {
            return mCountryCode;
        }

        public Integer cellId() {
            return mCellId;
        }

        public Integer locationAreaCode() {
            return mLocationAreaCode;
        }

        public Integer signalStrength() {
            return mSignalStrength;
        }
    }
}
