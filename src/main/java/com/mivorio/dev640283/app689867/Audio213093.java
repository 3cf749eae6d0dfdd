package com.mivorio.dev640283.app689867;

/**
 * The Audio213096 screen under this name and its own title.
 */
public class Audio213093 extends Audio213096 {

    /**
     * The passed titleRes is ignored; this screen always shows its own title.
     */
    @Override
    protected void setToolbarTitle(int titleRes) {
        super.setToolbarTitle(R.string.Audio213093_activity_title);
    }
}
