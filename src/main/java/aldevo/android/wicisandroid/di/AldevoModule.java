/*
 * Builds a Guice module from an Android Context. When the injector is configured, it turns string
 * resources into named constants and shares one Gson and one EventBus with every injection point.
 * It also asks for static injection into two classes and makes several services eager singletons.
 * The context is only read inside configure, so it must be usable when the injector is built.
 * Shared bus registrations only work because every class that injects EventBus gets this single
 * instance.
 */
package aldevo.android.wicisandroid.di;

import android.content.Context;

import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

import javax.inject.Inject;

import aldevo.android.wicisandroid.NotificationHandler;
import aldevo.android.wicisandroid.R;
import aldevo.android.wicisandroid.config.ConfigManager;
import aldevo.android.wicisandroid.local.LocalDataService;
import aldevo.android.wicisandroid.local.bluetooth.DeviceConnectionRetry;
import aldevo.android.wicisandroid.local.bluetooth.LowPowerDataProvider;
import aldevo.android.wicisandroid.local.satphones.iridiumgo.IGoBinding;
import aldevo.android.wicisandroid.local.satphones.sidekick.SideKickBinding;
import aldevo.android.wicisandroid.local.satphones.thuraya.ThurayaBinding;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.remote.AldevoConnectionV5;

public class AldevoModule extends AbstractModule {
    private Context context;
    @Inject
    public AldevoModule(Context context){
        this.context = context;
    }

    @Override
    protected void configure() {
        // Resource strings are read once, when the module is configured, so later changes to the
        // resources do not affect these bindings.
        bindConstant().annotatedWith(Names.named("TARGET_URL")).to(context.getString(R.string.data_endpoint));
        bindConstant().annotatedWith(Names.named("MONITOR_URL")).to(context.getString(R.string.website));
        bindConstant().annotatedWith(Names.named("BUILD")).to(context.getString(R.string.build));
        bindConstant().annotatedWith(Names.named("DEFAULT_REMOTE_PORT")).to(context.getString(R.string.default_remote_port));
        // A fixed literal, not a resource, unlike the other constants.
        bindConstant().annotatedWith(Names.named("API_VERSION")).to("v5");
        bindConstant().annotatedWith(Names.named("API_BASE_URL")).to(context.getString(R.string.apiUrl));

        // Fills the static @Inject fields of these classes when the injector is created, not when
        // instances are made.
        requestStaticInjection(LocalDataService.class);
        requestStaticInjection(LowPowerDataProvider.class);
        bind(Gson.class).toInstance(new Gson());
        bind(EventBus.class).toInstance(new EventBus());
        // Eager singletons are built while the injector is created, so an exception in any of
        // these constructors makes injector creation fail.
        bind(DeviceConnectionRetry.class).asEagerSingleton();
        bind(NotificationHandler.class).asEagerSingleton();
        // Every AldevoConnection injection gets the same AldevoConnectionV5 instance.
        bind(AldevoConnection.class).to(AldevoConnectionV5.class).asEagerSingleton();
        bind(ThurayaBinding.class).asEagerSingleton();
        bind(SideKickBinding.class).asEagerSingleton();
        bind(IGoBinding.class).asEagerSingleton();
        bind(ConfigManager.class).asEagerSingleton();
    }
}
