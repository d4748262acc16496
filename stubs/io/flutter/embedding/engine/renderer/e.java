/* Stand-in for the Flutter engine's renderer: it only hands on the engine in a. */
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public final class e {
    public final FlutterJNI a;

    public e(FlutterJNI a) {
        this.a = a;
    }
}
