// Stand-in for Flutter's DartExecutor (the host program is not rebuilt here): it only holds the
// BinaryMessenger where native channels meet the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
