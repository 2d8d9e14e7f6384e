/*
 * Combines several heuristics into one verdict: build tags without "release-keys", a missing
 * /etc/security/otacerts.zip file, an installed package from a fixed list, or an su-like binary in
 * PATH or in standard system directories. It also flags a false result from
 * hasInvalidSystemPermissions, which happens when /data is readable or writable, or when a listed
 * system directory is writable. Any single hit makes isDeviceRooted return true. Every check still
 * runs, so each hit is logged. Log output is suppressed in the PROD environment. lastSuperuserPath
 * is static state written by findSuperuserBinary and read right after it for the log line.
 */
package com.zalsavia.inetnowsync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check if device is rooted
 */
class RootDetector {
    private static final Logger LOG = LoggerFactory.getLogger(RootDetector.class);
    private static String lastSuperuserPath;

    private static boolean hasReleaseKeys() {
        String tag = Build.TAGS;

        // A null tag is logged and treated as lacking release keys, so it counts as a hit.
        if (tag == null) {
            logError("ROOT DETECTED: Build tag is null.");
            return false;
        }

        return tag.contains("release-keys");
    }

    static boolean isDeviceRooted(Context context) {
        // The checks don't stop at the first hit, so every heuristic that fires gets its own log
        // line.
        Boolean rootFound = false;

        if (!hasReleaseKeys()) {
            logError("ROOT DETECTED: Build Tag does not contain release-keys.");
            rootFound = true;
        }
        if (!hasOtaCerts()) {
            logError("ROOT DETECTED: OTA Certs do not exist.");
            rootFound = true;
        }
        if (hasSuspiciousPackages(context, false)) {
            logWarning("ROOT DETECTED: Suspicious packages have been detected.");
            rootFound = true;
        }
        if (findSuperuserBinary()) {
            logWarning("ROOT DETECTED: Superuser detected at '" + lastSuperuserPath + "'");
            rootFound = true;
        }
        // hasInvalidSystemPermissions returns false when a path it checks is readable or writable,
        // and that is the case flagged here.
        if (!hasInvalidSystemPermissions()) {
            logWarning("ROOT DETECTED: System file permissions are invalid.");
            rootFound = true;
        }

        return rootFound;
    }

    private static Boolean findSuperuserBinary() {
        // Each name is tried in every directory, and the first existing file ends the search.
        List superuserBinNames = Arrays.asList("su", ".su", "mu", "sepolicy-inject", "su-backup");
        List superuserSystemBinPaths = Arrays.asList("/sbin", "/system", "/system/bin", "/system/bin/.ext", "/system/usr/we-need-root", "/system/xbin");

        Set<String> binPaths = new HashSet<>();
        // The HashSet merges PATH entries with the fixed directories and drops duplicates. Its
        // iteration order is unspecified, so which match is reported first can vary between runs.
        StringTokenizer tokenizer = new StringTokenizer(System.getenv("PATH"), ":");

        while (tokenizer.hasMoreTokens()) {
            binPaths.add(tokenizer.nextToken());
        }

        for (String systemPath : (List<String>)superuserSystemBinPaths) {
            binPaths.add(systemPath);
        }

        for (String path : binPaths) {
            for (String su : (List<String>)superuserBinNames) {
                File suBin = new File(path, su);

                if (suBin.exists()) {
                    // Joins with "/", so /system/xbin and su give /system/xbin/su.
                    lastSuperuserPath = path + "/" + su;
                    logWarning("  SUPERUSER FOUND IN PATH: " + lastSuperuserPath);
                    return true;
                }
            }
        }

        return false;
    }

    private static void logError(String tag) {
        // Writes the message only when the environment is not PROD.
        if(App.getEnvironment() != App.Environment.PROD) {
            LOG.error(tag);
        }
    }

    private static void logWarning(String tag) {
        if(App.getEnvironment() != App.Environment.PROD) {
            LOG.warn(tag);
        }
    }

    private static boolean hasOtaCerts() {
        File f = new File("/etc/security/otacerts.zip");
        // A directory at that path does not count as the certificates file.
        return f.exists() && !f.isDirectory();
    }

    /**
     * Only the first list is searched when looseSearch is false, which is what isDeviceRooted
     * passes.
     */
    private static boolean hasSuspiciousPackages(Context context, Boolean looseSearch) {
        Boolean found = false;

        List suspectPackageNames = Arrays.asList(
                "de.robv.android.xposed.installer",
                "com.noshufou.android.su",
                "com.thirdparty.superuser",
                "com.koushikdutta.superuser",
                "com.zachspong.temprootremovejb",
                "com.ramdroid.appquarantine",
                "com.topjohnwu.magisk",
                "eu.chainfire.supersu",
                "me.phh.superuser"
        );

        List extraPackages = Arrays.asList(
                "eu.chainfire.stickmount",
                "eu.chainfire.mobileodin.pro",
                "eu.chainfire.liveboot",
                "eu.chainfire.pryfi",
                "eu.chainfire.adbd",
                "eu.chainfire.recently",
                "eu.chainfire.flash",
                "eu.chainfire.stickmount.pro",
                "eu.chainfire.triangleaway",
                "org.adblockplus.android"
        );

        if (looseSearch) {
            suspectPackageNames.addAll(extraPackages);
        }

        // Checks every installed package and logs each match, rather than stopping at the first.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;

            if (suspectPackageNames.contains(packageName)) {
                logWarning("  SUSPICIOUS PACKAGE FOUND: " + packageName);
                found = true;
            }
        }

        return found;
    }

    private static Boolean hasInvalidSystemPermissions() {
        String[] areWritable = new String[] {"/", "/dev", "/etc", "/proc", "/sbin", "/system", "/system/bin", "/system/sbin", "/system/xbin", "/sys", "/vendor/bin"};
        String[] areReadable = new String[] {"/data"};
        // Starts true and turns false on any readable or writable path. All paths are still
        // checked so each one gets logged.
        Boolean isInvalid = true;

        // /data is tested for both read and write access, while the other paths are tested only
        // for write.
        for (String path : areReadable) {
            File filePath = new File(path);
            if (filePath.canRead()) {
                logWarning("  PATH IS READABLE: " + path);
                isInvalid = false;
            }

            if (filePath.canWrite()) {
                logWarning("  PATH IS WRITABLE: " + path);
                isInvalid = false;
            }
        }

        for (String path : areWritable) {
            File filePath = new File(path);

            if (filePath.canWrite()) {
                logWarning("  PATH IS WRITABLE: " + path);
                isInvalid = false;
            }
        }

        return isInvalid;
    }
}
