/* Stand-in for the host platform (kd.bos API): the languages a user can work in. */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
