package cn.ralrinex;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "cn.ralrinex.permission.JPUSH_MESSAGE";
	}
}
