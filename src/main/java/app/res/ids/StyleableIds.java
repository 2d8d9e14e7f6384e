/*
 * Holds fixed int arrays together with named positions into them: each group of int index
 * constants gives positions within the array named in the group's heading comment. A caller reads
 * an entry as styleableX[xIndexN]; for example, styleableAttrs[attrsIndex12] is 2130968706. Every
 * index constant is below the length of its own array, and every array lists its values in
 * ascending order. Nothing is computed, so there is no call order to respect. Adding or removing
 * an array entry shifts the positions that later constants point at.
 */
package app.res.ids;

public final class StyleableIds {
    // Indices into styleableAttrs
    public static final int attrsIndex0 = 0;
    /**
     * Only 18 of the 29 positions in styleableAttrs have a constant, and gaps such as 4 to 6, 8
     * and 11 are left unnamed; attrsIndex28 is the last valid position.
     */
    public static final int attrsIndex1 = 1;
    public static final int attrsIndex2 = 2;
    public static final int attrsIndex3 = 3;
    public static final int attrsIndex7 = 7;
    public static final int attrsIndex9 = 9;
    public static final int attrsIndex10 = 10;
    public static final int attrsIndex12 = 12;
    public static final int attrsIndex13 = 13;
    public static final int attrsIndex14 = 14;
    public static final int attrsIndex15 = 15;
    public static final int attrsIndex17 = 17;
    public static final int attrsIndex20 = 20;
    public static final int attrsIndex22 = 22;
    public static final int attrsIndex25 = 25;
    public static final int attrsIndex26 = 26;
    public static final int attrsIndex27 = 27;
    public static final int attrsIndex28 = 28;

    // Indices into styleableWindow
    public static final int windowIndex0 = 0;

    // Indices into styleableSwitch
    public static final int switchIndex0 = 0;

    // Indices into styleableAppBar
    public static final int appBarIndex0 = 0;
    /**
     * Position 1 of styleableAppBar, holding 2130968620, has no constant; appBarIndex2 reads
     * 2130968656, and appBarIndex5, the last of six positions, reads 2130968888.
     */
    public static final int appBarIndex2 = 2;
    public static final int appBarIndex3 = 3;
    public static final int appBarIndex4 = 4;
    public static final int appBarIndex5 = 5;

    // Indices into styleableChip
    public static final int chipIndex0 = 0;
    /**
     * These seven constants cover every position of styleableChip in order, so chipIndex0 reads
     * 16842994 and chipIndex6 reads 2130968819.
     */
    public static final int chipIndex1 = 1;
    public static final int chipIndex2 = 2;
    public static final int chipIndex3 = 3;
    public static final int chipIndex4 = 4;
    public static final int chipIndex5 = 5;
    public static final int chipIndex6 = 6;

    // Indices into styleableCompound
    public static final int compoundIndex1 = 1;

    // Indices into styleableFont
    public static final int fontIndex0 = 0;
    /**
     * fontIndex0 through fontIndex3 span all four entries of styleableFont; fontIndex0 reads
     * 16843074, the same value stored at position 2 of styleableSnack.
     */
    public static final int fontIndex1 = 1;
    public static final int fontIndex2 = 2;
    public static final int fontIndex3 = 3;

    // Indices into styleableGradient
    public static final int gradientIndex0 = 0;
    /**
     * gradientIndex5 and gradientIndex6 read 16843666 and 16843667, the last two of the seven
     * entries.
     */
    public static final int gradientIndex1 = 1;
    public static final int gradientIndex2 = 2;
    public static final int gradientIndex3 = 3;
    public static final int gradientIndex4 = 4;
    public static final int gradientIndex5 = 5;
    public static final int gradientIndex6 = 6;

    // Indices into styleableTheme
    public static final int themeIndex0 = 0;
    /**
     * styleableTheme has 115 entries, but only positions 0, 1, 78 and 105 to 114 are named;
     * themeIndex1 reads 16842926, which also opens styleableSpinner.
     */
    public static final int themeIndex1 = 1;
    /**
     * Counting through styleableTheme, position 78 holds 2130968783; inserting or removing any
     * earlier entry would make this constant read a different value.
     */
    public static final int themeIndex78 = 78;
    /**
     * themeIndex105 through themeIndex114 pick the last ten positions, whose values run
     * consecutively from 2130968897 to 2130968906; themeIndex114 is the final valid index.
     */
    public static final int themeIndex105 = 105;
    public static final int themeIndex106 = 106;
    public static final int themeIndex107 = 107;
    public static final int themeIndex108 = 108;
    public static final int themeIndex109 = 109;
    public static final int themeIndex110 = 110;
    public static final int themeIndex111 = 111;
    public static final int themeIndex112 = 112;
    public static final int themeIndex113 = 113;
    public static final int themeIndex114 = 114;

    // Indices into styleableSearch
    public static final int searchIndex0 = 0;

    // Indices into styleableTab
    public static final int tabIndex0 = 0;
    /**
     * All three positions of styleableTab are named: tabIndex0 reads 16843173 and tabIndex2 reads
     * 2130968615.
     */
    public static final int tabIndex1 = 1;
    public static final int tabIndex2 = 2;

    // Indices into styleableText
    public static final int textIndex0 = 0;
    /**
     * textIndex0 to textIndex2 cover styleableText completely; textIndex0 reads 16843015.
     */
    public static final int textIndex1 = 1;
    public static final int textIndex2 = 2;

    // Indices into styleableToolbar
    public static final int toolbarIndex0 = 0;
    /**
     * Nine constants match the nine entries of styleableToolbar; toolbarIndex5 reads 2130968695,
     * which is also found at position 11 of styleableAttrs.
     */
    public static final int toolbarIndex1 = 1;
    public static final int toolbarIndex2 = 2;
    public static final int toolbarIndex3 = 3;
    public static final int toolbarIndex4 = 4;
    public static final int toolbarIndex5 = 5;
    public static final int toolbarIndex6 = 6;
    public static final int toolbarIndex7 = 7;
    public static final int toolbarIndex8 = 8;

    // Indices into styleableTextAppearance
    public static final int textAppearanceIndex0 = 0;
    /**
     * Only positions 0 and 3 of the four-entry styleableTextAppearance are named, reading 16842931
     * and 16843137; positions 1 and 2 have no constant.
     */
    public static final int textAppearanceIndex3 = 3;

    // Indices into styleableLine
    public static final int lineIndex0 = 0;
    public static final int lineIndex1 = 1;

    // Indices into styleableMenu
    public static final int menuIndex0 = 0;
    /**
     * Positions 0 and 1 of styleableMenu hold 16842766 and 16842960, which sit at positions 1 and
     * 2 of styleableView, so an index means something only with its own array.
     */
    public static final int menuIndex1 = 1;
    public static final int menuIndex2 = 2;
    public static final int menuIndex3 = 3;
    public static final int menuIndex4 = 4;
    public static final int menuIndex5 = 5;

    // Indices into styleableView
    public static final int viewIndex0 = 0;
    /**
     * viewIndex12 reads 16843375 and viewIndex13 reads 2130968589; the seventeen constants cover
     * styleableView from position 0 to 16.
     */
    public static final int viewIndex1 = 1;
    public static final int viewIndex2 = 2;
    public static final int viewIndex3 = 3;
    public static final int viewIndex4 = 4;
    public static final int viewIndex5 = 5;
    public static final int viewIndex6 = 6;
    public static final int viewIndex7 = 7;
    public static final int viewIndex8 = 8;
    public static final int viewIndex9 = 9;
    public static final int viewIndex10 = 10;
    public static final int viewIndex11 = 11;
    public static final int viewIndex12 = 12;
    public static final int viewIndex13 = 13;
    public static final int viewIndex14 = 14;
    public static final int viewIndex15 = 15;
    public static final int viewIndex16 = 16;

    // Indices into styleableSpinner
    public static final int spinnerIndex1 = 1;
    public static final int spinnerIndex5 = 5;
    public static final int spinnerIndex7 = 7;
    public static final int spinnerIndex8 = 8;

    // Indices into styleableRating
    public static final int ratingIndex0 = 0;
    /**
     * All three rating positions are named; ratingIndex2 reads 2130968778.
     */
    public static final int ratingIndex1 = 1;
    public static final int ratingIndex2 = 2;

    // Indices into styleableProgress
    public static final int progressIndex0 = 0;
    /**
     * styleableProgress has two entries, 2130968779 and 2130968782, and both are named.
     */
    public static final int progressIndex1 = 1;

    // Indices into styleableSeek
    public static final int seekIndex0 = 0;
    /**
     * seekIndex0 to seekIndex4 cover all five entries; seekIndex4 reads 2130968792, the same value
     * styleableAttrs holds at attrsIndex22.
     */
    public static final int seekIndex1 = 1;
    public static final int seekIndex2 = 2;
    public static final int seekIndex3 = 3;
    public static final int seekIndex4 = 4;

    // Indices into styleableSnack
    public static final int snackIndex0 = 0;
    /**
     * Fourteen constants cover styleableSnack from position 0 to 13; snackIndex13 reads
     * 2130968894, its last entry.
     */
    public static final int snackIndex1 = 1;
    public static final int snackIndex2 = 2;
    public static final int snackIndex3 = 3;
    public static final int snackIndex4 = 4;
    public static final int snackIndex5 = 5;
    public static final int snackIndex6 = 6;
    public static final int snackIndex7 = 7;
    public static final int snackIndex8 = 8;
    public static final int snackIndex9 = 9;
    public static final int snackIndex10 = 10;
    public static final int snackIndex11 = 11;
    public static final int snackIndex12 = 12;
    public static final int snackIndex13 = 13;

    // Indices into styleableScroll
    public static final int scrollIndex0 = 0;
    /**
     * scrollIndex5 reads 16843105, and scrollIndex9, the last of ten positions, reads 2130968859.
     */
    public static final int scrollIndex1 = 1;
    public static final int scrollIndex2 = 2;
    public static final int scrollIndex3 = 3;
    public static final int scrollIndex4 = 4;
    public static final int scrollIndex5 = 5;
    public static final int scrollIndex6 = 6;
    public static final int scrollIndex7 = 7;
    public static final int scrollIndex8 = 8;
    public static final int scrollIndex9 = 9;

    // Indices into styleableCoordinator
    public static final int coordinatorIndex0 = 0;
    /**
     * Every position of styleableCoordinator except 1, which holds 16843072, is named; positions 5
     * to 10 repeat the values at positions 3 to 8 of styleableAttrs.
     */
    public static final int coordinatorIndex2 = 2;
    public static final int coordinatorIndex3 = 3;
    public static final int coordinatorIndex4 = 4;
    public static final int coordinatorIndex5 = 5;
    public static final int coordinatorIndex6 = 6;
    public static final int coordinatorIndex7 = 7;
    public static final int coordinatorIndex8 = 8;
    public static final int coordinatorIndex9 = 9;
    public static final int coordinatorIndex10 = 10;
    public static final int coordinatorIndex11 = 11;
    public static final int coordinatorIndex12 = 12;
    public static final int coordinatorIndex13 = 13;
    public static final int coordinatorIndex14 = 14;
    public static final int coordinatorIndex15 = 15;
    public static final int coordinatorIndex16 = 16;
    public static final int coordinatorIndex17 = 17;
    public static final int coordinatorIndex18 = 18;
    public static final int coordinatorIndex19 = 19;
    public static final int coordinatorIndex20 = 20;
    public static final int coordinatorIndex21 = 21;
    public static final int coordinatorIndex22 = 22;
    public static final int coordinatorIndex23 = 23;
    public static final int coordinatorIndex24 = 24;
    public static final int coordinatorIndex25 = 25;
    public static final int coordinatorIndex26 = 26;
    public static final int coordinatorIndex27 = 27;
    public static final int coordinatorIndex28 = 28;

    // Indices into styleableNavigation
    public static final int navigationIndex0 = 0;
    /**
     * Only positions 0 and 4 of the five-entry styleableNavigation are named, reading 16842752 and
     * 2130968870.
     */
    public static final int navigationIndex4 = 4;

    // Indices into styleableSlider
    public static final int sliderIndex0 = 0;
    public static final int sliderIndex1 = 1;
    public static final int sliderIndex2 = 2;

    // Indices into styleableStates
    public static final int statesIndex0 = 0;
    /**
     * All three entries of styleableStates are named; statesIndex1 reads 16842994, which also
     * heads styleableChip.
     */
    public static final int statesIndex1 = 1;
    public static final int statesIndex2 = 2;


    /**
     * Twenty-nine entries at positions 0 to 28, in ascending order; editing this list changes what
     * each attrsIndex constant returns.
     */
    public static final int[] styleableAttrs = new int[]{2130968619, 2130968620, 2130968621, 2130968673, 2130968674,
            2130968675, 2130968676, 2130968677, 2130968678, 2130968690, 2130968694, 2130968695, 2130968706,
            2130968723, 2130968724, 2130968728, 2130968729, 2130968730, 2130968735, 2130968741, 2130968768,
            2130968777, 2130968792, 2130968796, 2130968797, 2130968834, 2130968837, 2130968878, 2130968888};
    /**
     * A single entry, so windowIndex0 is its only valid position; the same value opens
     * styleableTextAppearance.
     */
    public static final int[] styleableWindow = new int[]{16842931};
    public static final int[] styleableSwitch = new int[]{16843071};
    /**
     * Five of these six values also appear in styleableAttrs, at positions 0, 1, 13, 26 and 28;
     * 2130968656 is the only one that does not.
     */
    public static final int[] styleableAppBar = new int[]{2130968619, 2130968620, 2130968656, 2130968723, 2130968837,
            2130968888};
    public static final int[] styleableChip = new int[]{16842994, 2130968640, 2130968759, 2130968760, 2130968774,
            2130968818, 2130968819};
    /**
     * Two entries, but only position 1, holding 2130968825, is named by compoundIndex1; position 0
     * has no constant.
     */
    public static final int[] styleableCompound = new int[]{16843033, 2130968825};
    public static final int[] styleableFont = new int[]{16843074, 2130968875, 2130968876, 2130968877};
    public static final int[] styleableGradient = new int[]{16842804, 16843117, 16843118, 16843119, 16843120,
            16843666, 16843667};
    /**
     * The largest array here, with 115 entries at positions 0 to 114; the themeIndex constants
     * reach into it at just thirteen positions.
     */
    public static final int[] styleableTheme = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578,
            2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586,
            2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595,
            2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968609, 2130968610, 2130968611, 2130968612, 2130968613,
            2130968618, 2130968631, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968642,
            2130968643, 2130968652, 2130968653, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666,
            2130968667, 2130968668, 2130968669, 2130968671, 2130968685, 2130968692, 2130968693, 2130968696,
            2130968698, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968728, 2130968734,
            2130968757, 2130968758, 2130968761, 2130968762, 2130968763, 2130968764, 2130968765, 2130968766,
            2130968767, 2130968783, 2130968784, 2130968785, 2130968791, 2130968793, 2130968800, 2130968801,
            2130968802, 2130968803, 2130968811, 2130968812, 2130968813, 2130968814, 2130968822, 2130968823,
            2130968841, 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866,
            2130968867, 2130968869, 2130968890, 2130968891, 2130968897, 2130968898, 2130968899, 2130968900,
            2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906};
    /**
     * One entry, read through searchIndex0.
     */
    public static final int[] styleableSearch = new int[]{2130968614};
    public static final int[] styleableTab = new int[]{16843173, 16843551, 2130968615};
    public static final int[] styleableText = new int[]{16843015, 2130968644, 2130968645};
    /**
     * Position 0 holds 16842927, which also starts styleableCoordinator.
     */
    public static final int[] styleableToolbar = new int[]{16842927, 16842948, 16843046, 16843047, 16843048,
            2130968695, 2130968697, 2130968772, 2130968816};
    public static final int[] styleableTextAppearance = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] styleableLine = new int[]{16843436, 16843437};
    public static final int[] styleableMenu = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] styleableView = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230,
            16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607,
            2130968608, 2130968815};
    /**
     * Nine entries; positions 0, 2, 3, 4 and 6 have no spinnerIndex constant.
     */
    public static final int[] styleableSpinner = new int[]{16842926, 16843052, 16843053, 16843054, 16843055,
            16843056, 16843057, 2130968794, 2130968832};
    public static final int[] styleableRating = new int[]{16843126, 16843465, 2130968778};
    public static final int[] styleableProgress = new int[]{2130968779, 2130968782};
    public static final int[] styleableSeek = new int[]{16842930, 16843126, 16843131, 16843362, 2130968792};
    public static final int[] styleableSnack = new int[]{16843044, 16843045, 16843074, 2130968817, 2130968824,
            2130968839, 2130968840, 2130968842, 2130968872, 2130968873, 2130968874, 2130968892, 2130968893,
            2130968894};
    public static final int[] styleableScroll = new int[]{16842901, 16842902, 16842903, 16842904, 16842906,
            16843105, 16843106, 16843107, 16843108, 2130968859};
    /**
     * Twenty-nine entries at positions 0 to 28, so coordinatorIndex28 reads the last one,
     * 2130968887.
     */
    public static final int[] styleableCoordinator = new int[]{16842927, 16843072, 2130968639, 2130968657,
            2130968658, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968768,
            2130968769, 2130968771, 2130968775, 2130968776, 2130968792, 2130968834, 2130968835, 2130968836,
            2130968878, 2130968880, 2130968881, 2130968882, 2130968883, 2130968884, 2130968885, 2130968886,
            2130968887};
    /**
     * Five entries; positions 1 to 3 are not named by any navigationIndex constant.
     */
    public static final int[] styleableNavigation = new int[]{16842752, 16842970, 2130968780, 2130968781,
            2130968870};
    public static final int[] styleableSlider = new int[]{16842964, 2130968622, 2130968623};
    public static final int[] styleableStates = new int[]{16842960, 16842994, 16842995};
}
