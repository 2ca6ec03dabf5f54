package com.renlarel.face_sdk;

/** The image checks the action detector applies: mask, occlusion, blur, brightness, several faces, face lost. */
public class ExtraParams {
    public final int mask;
    public final int occlusion;
    public final int blur;
    public final int brightness;
    public final int multiFace;
    public final int faceLost;

    public ExtraParams(int mask, int occlusion, int blur, int brightness, int multiFace, int faceLost) {
        this.mask = mask;
        this.occlusion = occlusion;
        this.blur = blur;
        this.brightness = brightness;
        this.multiFace = multiFace;
        this.faceLost = faceLost;
    }
}
