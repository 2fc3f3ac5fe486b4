/*
 * Empty class with no fields or methods.
 */
package me.zaltato.android.views;

public class CheckBoxLoginIp {

}
