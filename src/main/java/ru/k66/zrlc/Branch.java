/*
 * Holds one circuit branch as an ordered chain of elements, each with a direction sign, running
 * from node start to node end. addelem builds the chain, Orientation flips it so its first source
 * (or else its first element) points forward, and preparetocompute folds it into a series
 * impedance R, a signed EMF sum E and a fixed current I, along with their display names. Every
 * call to addelem replaces sign with a zeroed array, so the signs have to be filled in after the
 * last element is added.
 */
package ru.k66.zrlc;

public class Branch {
	String Ename=null;
	String Iname=null;
	String Rname=null;
	Complex R = new Complex();
	Complex I = new Complex();
	Complex E = new Complex();
	public int end = -1;
	public int start = -1;
	public Elem[] e=null;
	public int sign[]=null;
	boolean Rinf;
	private int rCount;
	private int eCount;
	Branch(){}
	/**
	 * Wraps the name in parentheses unless it came from exactly one element, so a sum such as
	 * R1+R2 can stand as a factor.
	 */
	public String getRnameSk(){
		if(rCount==1) return Rname;
		else return "("+Rname+")";
	}
	public String getEnameSk(){
		if(eCount==1) return Ename;
		else return "("+Ename+")";
	}
	/**
	 * Swaps start and end, reverses both arrays and negates every sign, so the same elements are
	 * walked the other way.
	 */
	private void reverse() {
		int i,tmp;
		if(e==null) return;
		tmp=end;
		end=start;
		start=tmp;
		for(i=0;i<e.length>>1;i++){
			Elem tmpElem=e[i];
			e[i]=e[e.length-1-i];
			e[e.length-1-i]=tmpElem;
			tmp=sign[i];
			sign[i]=sign[e.length-1-i];
			sign[e.length-1-i]=tmp;
		}
		for(i=0;i<e.length;i++){
			sign[i]=-sign[i];
		}
	}
	// orient the branch along its first source, or along its first element if it has none
	void Orientation(){
		if(e==null) return;
		int sign2=0;
		for(int i=0;i<e.length;i++){
			if(e[i].Type==Elem.Type_E || e[i].Type==Elem.Type_J){
				sign2=sign[i];
				break;
			}
		}
		// A branch with no E or J element takes its direction from the sign of its first element.
		if(sign2==0) sign2=sign[0];
		if(sign2<0) reverse();
	}
	public boolean isJ(){
		if(e==null) return false;
		for(int i=0;i<e.length;i++){
			if(e[i].Type==Elem.Type_J) return true;
		}
		return false;
	}
	public boolean isE(){
		if(e==null) return false;
		for(int i=0;i<e.length;i++){
			if(e[i].Type==Elem.Type_E) return true;
		}
		return false;
	}
	/**
	 * True when every element is an E source, meaning the branch has no impedance.
	 */
	public boolean isShort(){
		for(int i=0;i<e.length;i++){
			if(e[i].Type!=Elem.Type_E) return false;
		}
		return true;
	}
	public int find_e(Elem o){
		if(e==null) return -1;
		for(int i=0;i<e.length;i++){
			if(e[i]==o) return i;
		}
		return -1;
	}
	void preparetocompute(){
		rCount=0;
		eCount=0;
		Rinf=false;
		Ename=null;
		Iname=null;
		Rname=null;
		// Everything is reset first so that repeated calls do not accumulate.
		R.Re=R.Im=E.Re=E.Im=I.Re=I.Im=0;
		int Cnumber=0;
		for(int i=0;i<e.length;i++){
			if (e[i].Type!=Elem.Type_E && e[i].Type!=Elem.Type_J){
				if(rCount==0){
					Rname=e[i].getName();
					// The current name falls back to the first passive element, and a later E or J
					// element overrides it.
					if(Iname==null) Iname = "I" +e[i].Name;
				} else {
					Rname+="+"+e[i].getName();
				}
				rCount++;
				R.add(e[i].ValueC);
			}
			if (e[i].Type==Elem.Type_E) {
				if(eCount==0){
					if(sign[i]>0) Ename=e[i].Name;
					else Ename="-"+e[i].Name;
					if(Cnumber==0) Iname = "I" +e[i].Name;
				} else {
					if(sign[i]>0) Ename+="+"+e[i].Name;
					else Ename+="-"+e[i].Name;
				}
				eCount++;
				if(sign[i]>0) E.add(e[i].ValueC); else E.sub(e[i].ValueC);
			}
			if (e[i].Type==Elem.Type_J) {
				Rinf=true;
				I=e[i].ValueC.getclone();
				Iname = e[i].Name;
				Cnumber++;
			}
		}
		// More than one J element in the branch leaves no single fixed current, so it is cleared.
		if(Cnumber>1){
			I.Im=I.Re=0;
			Iname = null;
		}
	}
	void addelem(Elem x){
		if(e==null) {
			e=new Elem[1];
			e[0]=x;
		} else {
			Elem[] tmp=new Elem[e.length+1];
			for(int i=0;i<e.length;i++){
				tmp[i]=e[i];
			}
			tmp[e.length]=x;
			e=tmp;
		}
		sign=new int[e.length];
	}
}
