/*
 * Keeps the modules in load order. getModule scans them and returns the first one with the given
 * id, or null when none matches.
 */
package com.appyet.context;

import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.List;

public class ModuleManager {
    public final List<Module> modules = new ArrayList<>();

    public Module getModule(long id) {
        for (Module module : modules) {
            if (module.id == id) {
                return module;
            }
        }
        return null;
    }
}
