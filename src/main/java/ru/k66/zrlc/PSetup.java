/*
 * Maps integer logic coordinates to screen pixels as scale times the value plus the offset cx or
 * cy, and back again. Dragging pans the view by shifting that offset.
 */
package ru.k66.zrlc;

public class PSetup {
public float cy=0;
public float cx=0;

public float tx0,ty0;

public float scale=20.F;

PSetup(){
}

/**
 * Truncates to a whole pixel: scale 20, i=3 and cx=5.5 give 65.
 */
public float LogicXtoScreenX(int i){
    return (int)(scale*i+cx);
}

public float LogicYtoScreenY(int i){
    return (int)(scale*i+cy);
}

public float dLogicXtoScreenX(double x){
    return (float)(scale*x+cx);
}

public float dLogicYtoScreenY(double y){
    return (float)(scale*y+cy);
}

public int ScreenXtoLogicX(float f){
    return (int) ((f-cx)/scale);
}

public int ScreenYtoLogicY(float f){
    return (int) ((f-cy)/scale);
}

public float fScreenXtoLogicX(float f){
    return (f-cx)/scale;
}

public float fScreenYtoLogicY(float f){
    return (f-cy)/scale;
}


private float touchX,touchY;
/**
 * Must be called before MoveTouch; tx0 and ty0 then total the drag since this call.
 */
public void SetTouch(float x,float y){
    touchX=x;
    touchY=y;
    tx0=ty0=0;
}
public void MoveTouch(float x,float y){
    cx+=x-touchX;
    cy+=y-touchY;
    tx0+=x-touchX;
    ty0+=y-touchY;
    touchX=x;
    touchY=y;
}
}
