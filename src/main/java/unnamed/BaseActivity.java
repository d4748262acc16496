package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Plays the Flutter activity: starts the engine with the switches the intent asks for, shows the
 * Flutter surface, whose touches go to the engine as pointer packets, and holds the method channel
 * handlers that configureChannels registers.
 */
public abstract class BaseActivity extends Activity {
    public final HashMap<String, ChannelHandler> channels = new HashMap<>();
    public FlutterJNI engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> switches = new ArrayList<>();
        if (getIntent().getBooleanExtra("enable-software-rendering", false)) {
            switches.add("--enable-software-rendering");
        }
        this.engine = new FlutterJNI(switches);
        PointerPacketEncoder encoder = new PointerPacketEncoder(new FlutterRenderer(this.engine), false);
        View surface = new View(this);
        surface.setOnTouchListener((view, event) -> {
            encoder.dispatchEvent(event, PointerPacketEncoder.identityMatrix);
            return true;
        });
        setContentView(surface);
        configureChannels();
    }

    /** Registers the method channel handlers. */
    public abstract void configureChannels();
}
