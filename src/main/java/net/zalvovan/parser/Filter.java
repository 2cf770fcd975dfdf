package net.zalvovan.parser;

/**
 * Filters that can be selected, each with the first command-line word that picks it and its usage
 * line. NULL and BW_LEVELS are never picked by a word, so their param is empty.
 */
public enum Filter {
    /**
     * NULL and BW_LEVELS share the empty param, so a lookup by word has to skip them. A first word
     * that names no filter, such as an input file name, selects BW_LEVELS.
     */
    NULL("", ""),
    BW_LEVELS("", "<input> mixer <red%> <green%> <blue%> levels <min> <max> [curve <x> <y>] [sigmoid <strength>]"),
    BLOCKIFIER("blockifier", "blockifier [softer] [tiny_pattern] <input>"),
    BLUR("blur", "blur <radius 1..10> <input>"),
    COLORIZER("colorizer", "colorizer <monochrome> <colored>"),
    HALFTONING("halftoning", "halftoning [checks|dispersed|arcade|default|lines|random|void_and_cluster|grayscale] [binary|web_safe] <input>"),
    DITHERING("dithering", "dithering [binary|web_safe] <input>"),
    DOWNSCALER("downscaler", "downscaler [<count>] <input>"),
    EQUALIZER("equalizer", "equalizer [preserve_color] <input>"),
    FOGGIFIER("foggifier", "foggifier <image> <depth map>"),
    GRADIENT_MAPPER("gradient_mapper", "gradient_mapper [softer] <4 colours of KBGCJRMPAYW> <input>"),
    LEVELS_AUTO("levels_auto", "levels_auto <input>"),
    MATCHER("matcher", "matcher <reference> <original>"),
    MIXING("mixing", "mixing <first> <second> [<opacity>|<mask>]"),
    RESIZER("resizer", "resizer <width> [<height>] <input>"),
    RULE73("rule73", "rule73 <iterations>"),
    SHARPEN("sharpen", "sharpen <0..10> <input>"),
    SIGMOIDAL_CONTRAST("sigmoidal_contrast", "sigmoidal_contrast <strength> <input>"),
    UPSCALER2X("upscaler2x", "upscaler2x [-lanczos2|-sharp|-debugmode] <input>");

    /**
     * param matches the first word in any case, as LauncherTest checks with upper case. usage is
     * listed in full when there are no arguments or a bad option.
     */
    public final String param;
    public final String usage;

    private Filter(final String param, final String usage) {
        this.param = param;
        this.usage = usage;
    }
}
