package com.renlarel.face_sdk;

/** The image checks the action detector applies: mask, occlusion, blur, brightness, several faces, face lost. */
public class ExtraParams {
    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;
    public final int sixth;

    public ExtraParams(int first, int second, int third, int fourth, int fifth, int sixth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
        this.sixth = sixth;
    }
}
