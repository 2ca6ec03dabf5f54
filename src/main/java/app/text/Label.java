/*
 * Abstract text holder exposing its character sequence and a length.
 */
package app.text;

public abstract class Label {
    public abstract CharSequence getText();
    public abstract int getLength();
}
