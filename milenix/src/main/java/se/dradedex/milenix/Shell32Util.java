/*
 * Adds Windows shell helpers on top of JNA's Shell32Util: reading folder paths via
 * SHGetSpecialFolderPath, turning a file into a shell item ID list, and opening Explorer with an
 * item selected. SHOpenFolderAndSelectItems calls initCOM, parses the path with
 * SHParseDisplayName, makes the shell call, then frees the ID list and calls CoUninitialize only
 * when initCOM returned true. A shutdown hook registered at class load calls CoUninitialize once
 * more, on the hook's own thread. Shell failures reach callers as InvalidPathException carrying
 * the file's path.
 */
package se.dradedex.milenix;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.COM.COMUtils;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.nio.file.InvalidPathException;

import se.dradedex.component.windows.jna.Shell32;

class Shell32Util extends com.sun.jna.platform.win32.Shell32Util {
    
    private static boolean comInitialized, securityInitialized;
    
    static {
        // Runs at JVM exit on the shutdown hook's thread, not on the threads that initialised COM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Ole32.INSTANCE.CoUninitialize();
        }));
    }
    
    public static String getDesktopPath() {
        // The buffer is MAX_PATH chars and starts zeroed. The call's result is ignored, so on
        // failure Native.toString, which stops at the first NUL, returns an empty string.
        char[] pszPath = new char[WinDef.MAX_PATH];
        Shell32.INSTANCE.SHGetSpecialFolderPath(null, pszPath, 0x0000, false);
        return Native.toString(pszPath);        
    }
    
    public static String getMyPicturesPath() {
        char[] pszPath = new char[WinDef.MAX_PATH];
        Shell32.INSTANCE.SHGetSpecialFolderPath(null, pszPath, 0x0027, false);
        return Native.toString(pszPath);        
    }

    public static String getMyMusicPath() {
        char[] pszPath = new char[WinDef.MAX_PATH];
        Shell32.INSTANCE.SHGetSpecialFolderPath(null, pszPath, 0x000D, false);
        return Native.toString(pszPath);        
    }
    
    /**
     * Uses the canonical path, so getCanonicalPath's IOException is wrapped too. The caller owns
     * the returned ID list and must release it with CoTaskMemFree, as SHOpenFolderAndSelectItems
     * does.
     */
    public static Pointer SHParseDisplayName(File file) {
        try {
            PointerByReference ppidl = new PointerByReference();
            WinNT.HRESULT hres = Shell32.INSTANCE.SHParseDisplayName(
                    new WString(file.getCanonicalPath()),
                    null,
                    ppidl,
                    new WinDef.ULONG(0),
                    null
            );
            // HRESULT failures become Win32Exception, and the catch below turns that into
            // InvalidPathException.
            if (W32Errors.FAILED(hres)) {
                throw new Win32Exception(hres);
            }
            return ppidl.getValue();
        } catch (Exception e) {
            // Every exception in the block, whether I/O or shell, ends up as InvalidPathException
            // with the original message as its reason.
            throw new InvalidPathException(file.getPath(), e.getMessage());
        }
    }
    
    /**
     * COM is initialised first. Once the path is parsed, the finally block frees its item ID list
     * and uninitialises COM, if that initialisation succeeded, even when opening fails.
     */
    public static void SHOpenFolderAndSelectItems(File file) {
        // COM must be initialised on this thread before the shell is asked to parse or open
        // anything.
        boolean uninitCOM = initCOM();
        Pointer pidlFolder = SHParseDisplayName(file);
        try {
            // With a count of zero and no child array, the one ID list names the item itself,
            // which the shell opens in its folder and selects.
            WinNT.HRESULT hres = Shell32.INSTANCE.SHOpenFolderAndSelectItems(
                    pidlFolder,
                    new WinDef.UINT(0),
                    null,
                    new WinDef.DWORD(0)
            );
            if (W32Errors.FAILED(hres)) {
                throw new Win32Exception(hres);
            }
        } catch (Exception e) {
            throw new InvalidPathException(file.getPath(), e.getMessage());
        } finally {
            Ole32.INSTANCE.CoTaskMemFree(pidlFolder);
            if (uninitCOM) {
                Ole32.INSTANCE.CoUninitialize();
            }
        }
    }
    
    /**
     * Returns false when CoInitializeEx fails. That failure is logged as COM already being
     * initialised and is not treated as an error.
     */
    private static boolean initCOM() {
        // The comInitialized flag short-circuits straight to true.
        if (comInitialized) {
            return true;
        }
        // 0 = COINIT_MULTITHREADED
        WinNT.HRESULT hres = Ole32.INSTANCE.CoInitializeEx(null, 0);
        // FAILED covers real errors such as a different threading mode. S_FALSE, meaning already
        // initialised in the same mode, counts as success, so it returns true and is balanced by
        // the caller's CoUninitialize.
        if (COMUtils.FAILED(hres)) {
            MileNix.logger.info("COM already initialized.");
            securityInitialized = true;
            return false;
        }
        // Both remaining paths return true, and the flag is only recorded.
        if (securityInitialized) {
            return true;
        }
        securityInitialized = true;
        return true;
    }

}
