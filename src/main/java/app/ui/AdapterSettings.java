package app.ui;

public final class AdapterSettings {
	int wifiConnMode;
	long address;
	int serial;
	int kind;
	int pinCode;
	long devCaps;

	AdapterSettings() {
	}

	/**
	 * Returns true when {@link #kind} is 1 or 2.
	 */
	final boolean isActive() {
		if (kind < 0 || kind > 2) {
			return false;
		}
		return kind != 0;
	}

	/**
	 * Mode 0 gives kind 0; mode 1 gives 2 when bit 32 of devCaps is set (for example, 0x100000000),
	 * otherwise 1; other modes give 65535.
	 */
	static int resolveKind(int mode, long devCaps) {
		switch (mode) {
			case 0: {
				return 0;
			}
			case 1: {
				if ((0x100000000L & devCaps) != 0L) {
					return 2;
				}
				return 1;
			}
			default: {
				return 65535;
			}
		}
	}
}
