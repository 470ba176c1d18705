/*
 * Takes a one-time snapshot of the device's cellular network state and turns it into a readable
 * string. The constructor reads the radio fields from the TelephonyInfoProvider cell snapshot and
 * the connection type from NetworkInfoProvider. toString then writes every field that is not empty
 * as a key and value pair. The labels, the key/value separator and the pair delimiter all come
 * from StringDecryptor.decrypt.
 */
package com.yandex.metrica.impl.interact;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.NetworkInfoProvider;
import com.yandex.metrica.impl.TelephonyInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class CellularNetworkInfo {
    public final String networkType;

    public final String operatorName;
    public final Integer operatorId;
    public final Integer countryCode;
    public final Integer cellId;
    public final Integer locationAreaCode;
    public final Integer signalStrength;

    public CellularNetworkInfo(Context context) {
        final TelephonyInfoProvider.CellInfoSnapshot cellInfo = TelephonyInfoProvider
                .getInstance(context).getCellInfo();
        final NetworkInfoProvider.NetworkInfoHolder networkInfo = NetworkInfoProvider
                .getNetworkInfo(context);
        // The network provider may return null, so the type falls back to null; the cell snapshot
        // is used without such a check.
        networkType = networkInfo != null ? networkInfo.type : null;
        operatorName = cellInfo.operatorName();
        operatorId = cellInfo.operatorId();
        countryCode = cellInfo.countryCode();
        cellId = cellInfo.cellId();
        locationAreaCode = cellInfo.locationAreaCode();
        signalStrength = cellInfo.signalStrength();
    }

    @Override
    public String toString() {
        // Because this is a HashMap, the pairs come out in hash iteration order, not in field
        // order.
        final Map<String, String> result = new HashMap<String, String>();
        result.put(StringDecryptor.decrypt(""), networkType);
        result.put(StringDecryptor.decrypt(""), operatorName);
        // Numbers are turned into text only when present, so a missing value stays null and is
        // skipped by the loop below.
        result.put(StringDecryptor.decrypt(""), countryCode != null ? String.valueOf(countryCode) : null);
        result.put(StringDecryptor.decrypt(""), operatorId != null ? String.valueOf(operatorId) : null);
        result.put(StringDecryptor.decrypt(""), cellId != null ? String.valueOf(cellId) : null);
        result.put(StringDecryptor.decrypt(""), locationAreaCode != null ? String.valueOf(locationAreaCode) : null);
        result.put(StringDecryptor.decrypt(""), signalStrength != null ? String.valueOf(signalStrength) : null);

        final StringBuilder sb = new StringBuilder();
        // Starting empty means no separator comes before the first pair; the real delimiter is set
        // only after a pair has been written.
        String delimiter = "";
        for (Map.Entry<String, String> entry : result.entrySet()) {
            final String value = entry.getValue();
            // isEmpty drops both null and zero-length values.
            if (!TextUtils.isEmpty(value)) {
                sb.append(delimiter)
                        .append(entry.getKey())
                        .append(StringDecryptor.decrypt(""))
                        .append(value);
                delimiter = StringDecryptor.decrypt("");
            }
        }
        return sb.toString();
    }
}
