package app.bradabex;

/** Resource IDs. */
public final class R {

	public static final class string {
		public static int app_name = 2131755038;

		private string() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 2131623936;

		private mipmap() {
		}
	}

	public static final class style {
		public static int Theme_Bradabex = 2131820844;

		private style() {
		}
	}

	private R() {
	}
}
