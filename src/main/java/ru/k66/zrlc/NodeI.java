/*
 * Gathers the branches at one circuit node, with those starting there in Left and those ending
 * there in Right, and sums their currents from a start value. SetStart must run before X or Y,
 * which read Start; isSet reports whether it has.
 */
package ru.k66.zrlc;

import java.util.Vector;

public class NodeI {
Vector <Branch> Left=new Vector<Branch>();
Vector <Branch> Right=new Vector<Branch>();
Complex Start=null;

NodeI(Branch[] bl, int n){
    int i;
    if (bl!=null) {
        for (i = 0; i < bl.length; i++) {
            if (bl[i].start == n)
                Left.add(bl[i]);
            if (bl[i].end == n)
                Right.add(bl[i]);
        }
    }
}

boolean isSet(){
    return Start!=null;
}

boolean present(Branch b){
    int i=Left.indexOf(b);
    int j=Right.indexOf(b);
    return i!=-1 || j!=-1;
}

/**
 * Running sum of Start.Re plus the real currents of the branches listed before b in each list. For
 * example, Start.Re=10 and Left a,b,c with 1 and 2 give X(c)=13.
 */
double X(Branch b){
    double s=Start.Re;
    int i,j,k;
    i=Left.indexOf(b);
    j=Right.indexOf(b);
    if (i>=0)
    for (k=0;k<i;k++)
        s+=Left.get(k).I.Re;
    if (j>=0)
    for (k=0;k<j;k++)
        s+=Right.get(k).I.Re;
    return s;
}

double Y(Branch b){
    double s=Start.Im;
    int i,j,k;
    i=Left.indexOf(b);
    j=Right.indexOf(b);
    if (i>=0)
    for (k=0;k<i;k++)
        s+=Left.get(k).I.Im;
    if (j>=0)
    for (k=0;k<j;k++)
        s+=Right.get(k).I.Im;
    return s;
}

/**
 * Moves b to index 0 of its list so that its sum is Start alone. Returns false if b is absent; a
 * null b sets Start without reordering.
 */
boolean SetStart(Branch b, double re, double im){
    Branch bb;
    if (b!=null) {
        int i = Left.indexOf(b);
        int j = Right.indexOf(b);
        if (i == -1)
            if (j == -1)
                return false;
        if (i >= 0) {
            if (i != 0) {
                bb = Left.get(0);
                Left.set(0, Left.get(i));
                Left.set(i, bb);
            }
        } else {
            if (j != 0) {
                bb = Right.get(0);
                Right.set(0, Right.get(j));
                Right.set(j, bb);
            }
        }
    }
    Start=new Complex();
    Start.Re=re;
    Start.Im=im;
    return true;
}
}
