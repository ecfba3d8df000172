package sk.renvavia.profiler;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Keeps the ITelephony stand-in out of the sandbox, so the phone a test plays is the one the app finds. */
public class StubTelephonyRunner extends RobolectricTestRunner {
    public StubTelephonyRunner(Class<?> c) throws InitializationError {
        super(c);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
                .doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
    }
}
