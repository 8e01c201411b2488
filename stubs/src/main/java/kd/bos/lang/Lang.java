package kd.bos.lang;

/** Stand-in for the platform's language enum; its name is the locale id stored with names. */
public enum Lang {
    zh_CN, en_US
}
