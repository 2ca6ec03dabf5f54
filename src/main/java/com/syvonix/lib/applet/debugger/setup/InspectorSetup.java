/*
 * Starts a debugging inspector server and decides which protocol modules it serves. setup supplies
 * an InspectorBuilder whose modules come from DefaultModules. build passes a
 * ProtocolModuleFactory, wrapped in LazySocketHandler, to a SocketServer that ServerManager runs.
 * Modules are fetched in createInspector, not in build, and each fetch through setup makes a fresh
 * DefaultModules with its own ModuleRegistry.
 */
package com.syvonix.lib.applet.debugger.setup;

import android.app.Application;
import android.content.Context;

import com.syvonix.lib.applet.debugger.inspector.protocol.module.Console;
import com.syvonix.lib.applet.debugger.inspector.protocol.module.Network;
import com.syvonix.lib.applet.debugger.setup.inspector.InspectorSocketHandler;
import com.syvonix.lib.applet.debugger.setup.inspector.protocol.InspectorModule;
import com.syvonix.lib.applet.debugger.setup.server.LazySocketHandler;
import com.syvonix.lib.applet.debugger.setup.server.ProtocolSocketHandler;
import com.syvonix.lib.applet.debugger.setup.server.ServerManager;
import com.syvonix.lib.applet.debugger.setup.server.SocketAddresses;
import com.syvonix.lib.applet.debugger.setup.server.SocketHandler;
import com.syvonix.lib.applet.debugger.setup.server.SocketHandlerFactory;
import com.syvonix.lib.applet.debugger.setup.server.SocketServer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class InspectorSetup {

    public static void setup(Context context, SocketServer.Listener listener) {
        run(new InspectorBuilder(context, listener) {
            @Override
            public Iterable<InspectorModule> getModules() {
                // A new DefaultModules is needed on each call: a registry refuses further
                // registrations once it is built, so reusing one would throw on the second call.
                return new DefaultModules(context).collectModules();
            }
        });
    }

    public static void run(InspectorBuilder builder) {
        builder.build();
    }

    /**
     * Builds and starts the inspector server with the modules returned by {@link #getModules()}.
     */
    public static abstract class InspectorBuilder {

        private final Context context;
        private final SocketServer.Listener listener;

        public InspectorBuilder(Context context, SocketServer.Listener listener) {
            // Only the application context is kept, so the builder does not hold on to the
            // caller's context, such as an activity.
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        public final void build() {
            // start the inspector server on the "_ide_remote" address
            new ServerManager(new SocketServer("main", SocketAddresses.createAddress("_ide_remote"), new LazySocketHandler(new ProtocolModuleFactory()), listener))
                    .start();
        }

        /**
         * Returns the protocol modules to expose through the inspector, or {@code null} for none.
         */
        @Nullable
        public abstract Iterable<InspectorModule> getModules();

        public class ProtocolModuleFactory implements SocketHandlerFactory {

            /**
             * The constructor is private but still reachable from InspectorBuilder, because Java
             * lets an enclosing class use its inner class's private constructor. Only build
             * creates one.
             */
            private ProtocolModuleFactory() {
            }

            @Override
            public SocketHandler createInspector() {
                ProtocolSocketHandler inspector = new ProtocolSocketHandler(InspectorBuilder.this.context);

                // When the modules are null, the handler is returned with no handler added, so it
                // serves no protocol modules.
                Iterable<InspectorModule> modules = InspectorBuilder.this.getModules();
                if (modules != null) {
                    inspector.addHandler(
                            new ProtocolSocketHandler.MatchAll(), new InspectorSocketHandler(InspectorBuilder.this.context, modules)
                    );
                }
                return inspector;
            }
        }

    }

    public static final class DefaultModules {

        private final Application application;

        private final ModuleRegistry<InspectorModule> registry = new ModuleRegistry<>();

        public DefaultModules(Context context) {
            // The cast throws ClassCastException when the application context is not an
            // Application.
            this.application = (Application) context.getApplicationContext();
        }

        public Iterable<InspectorModule> collectModules() {
            addModule(new Console());
            addModule(new Network(application));
            return registry.build();
        }

        private DefaultModules addModule(InspectorModule module) {
            // The module is registered under its class name, so the registry drops a second module
            // of the same class.
            String overrideName = module.getClass().getName();
            registry.register(overrideName, module);
            return this;
        }
    }


    /**
     * Collects modules under unique names until {@link #build()} is called.
     */
    public static class ModuleRegistry<T> {
        private final Set<String> names = new HashSet<>();
        private final Set<String> excluded = new HashSet<>();
        private final ArrayList<T> modules = new ArrayList();
        private boolean finished;

        private ModuleRegistry() {
        }

        private void checkNotFinished() {
            if (this.finished) {
                throw new IllegalStateException("Must not continue to build after finish()");
            }

        }

        /**
         * A name is accepted only once and never when it is excluded. The first module registered
         * under a name wins, and later ones are ignored without an error.
         */
        public void register(String name, T module) {
            this.checkNotFinished();
            if (!this.excluded.contains(name) && this.names.add(name)) {
                this.modules.add(module);
            }

        }

        public Iterable<T> build() {
            // Marks the registry finished and returns its own list, not a copy, so any later
            // register call throws IllegalStateException.
            this.finished = true;
            return this.modules;
        }
    }
}
