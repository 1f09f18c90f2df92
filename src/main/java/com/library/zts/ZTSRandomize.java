/*
 * Static helpers pick uniform random indices or elements; the instance helpers round, and
 * optionally clamp, a sum of three uniforms.
 */
package com.library.zts;

public class ZTSRandomize {

	public static int getRandomItemOfSize0Based(int max) {
		// Math.random stays below 1, so max 5 gives 0 to 4; an empty array then throws.
		return (int)(Math.random()*max);
	}

	public static int arrayGetRandom(int[] array) {
		return array[getRandomItemOfSize0Based(array.length)];
	}

	public static <T> T arrayGetRandom(T[] array) {
		return array[getRandomItemOfSize0Based(array.length)];
	}

	
	public double rnd_snd(){
		return (((Math.random()*2.0-1.0)+
				(Math.random()*2.0-1.0)+
				(Math.random()*2.0-1.0) ));
	}
	
	public long rnd(double var, double dev){
		return Math.round(rnd_snd()*dev+var);
	}

	public long rndBordered(double var, double dev,long min,long max){
		long fin = rnd(var, dev);
		if (fin > max) fin = max;
		if (fin < min) fin = min;
		return fin;
	}
}
