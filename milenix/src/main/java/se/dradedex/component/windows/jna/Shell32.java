package se.dradedex.component.windows.jna;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.UINT;
import com.sun.jna.platform.win32.WinDef.ULONG;
import com.sun.jna.platform.win32.WinNT.HRESULT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

/**
 * JNA's Shell32 with the shell functions it lacks. Windows only: INSTANCE loads shell32.dll.
 */
public interface Shell32 extends com.sun.jna.platform.win32.Shell32 {

	Shell32 INSTANCE = Native.load("shell32", Shell32.class, W32APIOptions.DEFAULT_OPTIONS);

	/**
	 * Translates a path into an item ID list, returned in ppidl.
	 */
	HRESULT SHParseDisplayName(WString pszName, Pointer pbc, PointerByReference ppidl, ULONG sfgaoIn,
			IntByReference psfgaoOut);

	/**
	 * Opens a file manager window on a folder with the given items selected.
	 */
	HRESULT SHOpenFolderAndSelectItems(Pointer pidlFolder, UINT cidl, Pointer[] apidl, DWORD dwFlags);
}
