/*
 * Shows the About screen, a fixed layout that MainActivity places in its content frame.
 */
package com.obberel.sensorfusioninference;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState) {
        // False keeps the view unattached, because the fragment manager adds it to the container
        // itself.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }
}
