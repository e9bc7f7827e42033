/*
 * Defines a single constant, ANY, and no other values.
 */
package uz.yt.cipher.dto;

public enum Type {
    ANY
}
