// Stand-in for Flutter's FlutterEngine (the host program is not rebuilt here): it only holds the
// DartExecutor whose messenger carries the method channels.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
