package com.mivorio.dev640283.app689867;

/**
 * The Audio213099 screen under this name and its own title.
 */
public class Audio213098 extends Audio213099 {

    /**
     * The passed titleRes is ignored; this screen always shows its own title.
     */
    @Override
    protected void setToolbarTitle(int titleRes) {
        super.setToolbarTitle(R.string.Audio213098_activity_title);
    }
}
