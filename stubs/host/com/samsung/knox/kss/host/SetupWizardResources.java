/*
 * Host side: stand-in for the resources of the container setup-wizard client
 * (com.sec.knox.knoxsetupwizardclient), another app on the device whose keyguard backgrounds the
 * keyguard borrows. Each background is a plain solid colour.
 */
package com.samsung.knox.kss.host;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;
import java.util.List;

public class SetupWizardResources extends Resources {
    private static final List<String> BACKGROUNDS = Arrays.asList("knox_bg_01", "knox_bg_02", "sf_bg");
    private static final int[] COLOURS = {0xFF1B3A5C, 0xFF1C4F3A, 0xFF4A3418};

    public SetupWizardResources(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return "drawable".equals(defType) ? BACKGROUNDS.indexOf(name) + 1 : 0;
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        if (id < 1 || id > COLOURS.length) {
            throw new NotFoundException("setup-wizard drawable " + id);
        }
        return new ColorDrawable(COLOURS[id - 1]);
    }
}
