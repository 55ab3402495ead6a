/*
 * Maps the Windows common dialog functions so callers can show the native open and save dialogs
 * through JNA, with OpenFileName as the parameter block.
 */
package se.dradedex.component.windows.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Structure.FieldOrder;
import com.sun.jna.WString;

/**
 * The common dialog functions of comdlg32.dll for the Windows open and save dialogs, mapped
 * directly. Windows only: the class registers the library when first used.
 */
public class Comdlg32 {

	static {
		// Binds the native methods of this class to the comdlg32 functions of the same names; this
		// runs before any of them is called.
		Native.register("comdlg32");
	}

	private Comdlg32() {
	}

	/**
	 * False when the user cancels or the call fails; CommDlgExtendedError then tells which.
	 */
	public static native boolean GetOpenFileNameW(OpenFileName params);

	public static native boolean GetSaveFileNameW(OpenFileName params);

	public static native int CommDlgExtendedError();

	/**
	 * The OPENFILENAMEW structure.
	 */
	@FieldOrder({ "lStructSize", "hwndOwner", "hInstance", "lpstrFilter", "lpstrCustomFilter", "nMaxCustFilter",
			"nFilterIndex", "lpstrFile", "nMaxFile", "lpstrFileTitle", "nMaxFileTitle", "lpstrInitialDir",
			"lpstrTitle", "Flags", "nFileOffset", "nFileExtension", "lpstrDefExt", "lCustData", "lpfnHook",
			"lpTemplateName", "pvReserved", "dwReserved", "FlagsEx" })
	public static class OpenFileName extends Structure {
		public int lStructSize;
		public Pointer hwndOwner;
		public Pointer hInstance;
		public WString lpstrFilter;
		public WString lpstrCustomFilter;
		public int nMaxCustFilter;
		public int nFilterIndex;
		// A pointer to a buffer, not a WString, because the dialog writes the chosen path into it;
		// nMaxFile gives its size in characters.
		public Pointer lpstrFile;
		public int nMaxFile;
		public Pointer lpstrFileTitle;
		public int nMaxFileTitle;
		public WString lpstrInitialDir;
		public WString lpstrTitle;
		public int Flags;
		public short nFileOffset;
		public short nFileExtension;
		public WString lpstrDefExt;
		public Pointer lCustData;
		public Pointer lpfnHook;
		public Pointer lpTemplateName;
		public Pointer pvReserved;
		public int dwReserved;
		public int FlagsEx;

		public OpenFileName() {
			// The dialog reads this size to know the structure; size() computes it from the field
			// order.
			lStructSize = size();
		}
	}
}
