/*
 * Receives the list of display units once they have been loaded.
 */
package display.callback;

import com.clevertap.android.sdk.displayunits.model.CleverTapDisplayUnit;

import java.util.ArrayList;

public interface DisplayUnitsCallback {
    void onDisplayUnitsLoaded(ArrayList<CleverTapDisplayUnit> displayUnits);
}
