package ar.com.obnevo.utils;

/** States of a technician's account (plan and expiry), passed between screens as "estadocuenta". */
public class Constantes {

	/**
	 * The states are distinct values from 0 to 3. Since 0 is also an int's default, an unset state
	 * reads as estadocuenta_gratis.
	 */
	public static int estadocuenta_gratis = 0;
	public static int estadocuenta_vigente = 1;
	public static int estadocuenta_proxavenc = 2;
	public static int estadocuenta_vencida = 3;
}
