/*
 * Mutable complex number whose arithmetic changes the receiver in place. Values are parsed from a
 * polar form "r(deg)", a rectangular form "a+b*i" or a plain real. They are printed in a style
 * chosen by the static TypeString, which all instances share.
 */
package ru.k66.zrlc;

public class Complex{
	public double Im,Re;
	public static final int TypeString_i=0;
	public static final int TypeString_a=1;
	public static final int TypeString_r=2;
	public static final int TypeString_ia=3;
	public static int TypeString=TypeString_i;
	public static String StrDeg;
	Complex(){
		Im=0;Re=0;
	}
	Complex getclone(){
		Complex x=new Complex();
		x.Im=this.Im;x.Re=this.Re;
		return x;
	}
	void inverse(){
		Im=-Im;Re=-Re;
	}
	void add(Complex value){
		Im+=value.Im;Re+=value.Re;
	}
	void sub(Complex value){
		Re-=value.Re;Im-=value.Im;
	}
	void mul(Complex value){
		// The new real part is held in a local because this.Re is still needed for Im; for example
		// (1+2i)(3+4i) gives Re=3-8=-5 and Im=4+6=10.
		double Re;
		Re=this.Re*value.Re-this.Im*value.Im;
		this.Im=this.Re*value.Im+this.Im*value.Re;
		this.Re=Re;
	}
	/**
	 * Computes 1/z as its conjugate divided by |z|², so 3+4i becomes 0.12-0.16i.
	 */
	void onedivthis(){
		double s=Re*Re+Im*Im;
		Re=Re/s;
		Im=-Im/s;
	}
	double getModule(){
		return(Math.sqrt(Re*Re+Im*Im));
	}
	/**
	 * Returns the angle in degrees, or 0 for a zero value.
	 */
	double getAngle(){
		if(this.getModule()==0) return(0);
		return(Math.atan2((this.Im/this.getModule()),(this.Re/this.getModule()))*180/ Math.PI);
	}
	boolean setFromString(String v){
		if(v.endsWith(")")){
			// For "10(90)" the split gives ["10","90"] because trailing empty strings are dropped,
			// which yields Re≈0 and Im=10.
			String [] y=v.split("[()]");
			if(y==null || y.length!=2) return(false);
			double r,a;
			try {
				r=java.lang.Double.valueOf(y[0]);
				a=java.lang.Double.valueOf(y[1]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return(false);
			}
			a=a*Math.PI/180;
			Re=r*Math.cos(a);
			Im=r*Math.sin(a);
			return(true);
		} else {
			if(v.endsWith("*i")){
				String y=v.substring(0,v.lastIndexOf("*i"));
				int index=y.length()-1;
				if (index>0) {
					boolean ewas=false;
					// Scans backward for the sign that begins the imaginary part, skipping one
					// exponent sign that follows e/E; in "1e-3+2e-1" it skips the '-' at index 7
					// and stops at the '+' at index 4.
					do{
						if(y.charAt(index)=='+'||y.charAt(index)=='-'){
							if(index==0) break;
							if(ewas) break;
							if(y.charAt(index-1)!='e'&&y.charAt(index-1)!='E'){
								break;
							}
							ewas=true;
						}
					}while((--index)!=0);
				}
				if(index>0){
					String Restr,Imstr;
					Restr=y.substring(0,index);
					Imstr=y.substring(index,y.length());
					try {
						Re=java.lang.Double.valueOf(Restr);
						Im=java.lang.Double.valueOf(Imstr);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return(false);
					}
					return(true);
				} else {
					try {
						Re=0;
						Im=java.lang.Double.valueOf(y);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						return(false);
					}
					return(true);
				}	
			}else{
				try {
					Im = 0;
					Re =java.lang.Double.valueOf(v);					
				}catch (NumberFormatException e) {
					e.printStackTrace();
					return(false);
				}
				return(true);
			}
		}
	}
	private String toStringTypei(){
		String ret="";
		if (Re!=0) ret =(String.format("%.5g",Re));
		// A negative imaginary part carries its own minus sign, so no '+' is inserted.
		if( Im<0) ret+=(String.format("%.5g",Im)+"*i");
		if( Im>0) if(ret.isEmpty()) ret=String.format("%.5g",Im)+"*i" ;
						   else ret+="+"+(String.format("%.5g",Im)+"*i") ;
		if(Im==0 && Re==0) return("0"); else return(ret);
	}
	private String toStringTypea(){
		// Prints the modulus with five significant digits, then "(", the angle to one decimal, and
		// the StrDeg suffix.
		return(String.format("%.5g",getModule())+"("+String.format("%.1f",getAngle())+StrDeg);
	}
	public String toString(){
		switch(TypeString){
		case TypeString_i: return(toStringTypei());
		case TypeString_a: return(toStringTypea());
		case TypeString_ia:
			if(Im==0 && Re==0) return("0");
			return(toStringTypei()+"="+toStringTypea());
		default: return(String.format("%.5g",Re)); 
		}
	}
}
