package com.quabetra.solitaire;

public final class R {
	private R() { }

	public static final class anim {
		private anim() { }
	}
	public static final class attr {
		private attr() { }
	}
	public static final class styleable {
		private styleable() { }

		public static final int[] customAttrs = new int[] {
				2130903148
			,	2130903149
			,	2130903150
			,	2130903151
			,	2130903152
			,	2130903153
			,	2130903154
			,	2130903155
			,	2130903156
			,	2130903157
			,	2130903158
			,	2130903159
			,	2130903160
			,	2130903161
			,	2130903162
			,	2130903163
			,	2130903164
			,	2130903165
			,	2130903166
			,	2130903167
			,	2130903168
			,	2130903169
			,	2130903170
			,	2130903171
			,	2130903172
			,	2130903173
			,	2130903174
			,	2130903175
			,	2130903176
			,	2130903177
			,	2130903178
			,	2130903179
		};
		public static final int[] viewAttrs = new int[] {
				16843037
			,	2130903298
			,	2130903299
			,	2130903300
			,	2130903301
			,	2130903302
			,	2130903303
			,	2130903304
			,	2130903305
			,	2130903306
			,	2130903307
			,	2130903308
			,	2130903309
		};
	}

	public static final class bool {
		private bool() { }
	}

	public static final class color {
		private color() { }
	}

	public static final class drawable {
		private drawable() { }
	}

	public static final class id {
		private id() { }
	}

	public static final class layout {
		private layout() { }
	}

	public static final class mipmap {
		private mipmap() { }
	}

	public static final class raw {
		private raw() { }
	}

	public static final class string {
		private string() { }
	}

	public static final class style {
		private style() { }
	}

	public static final class xml {
		private xml() { }
	}
}
