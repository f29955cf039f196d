// Stand-in for the Dart side of the app: calls a method on a channel as Dart code would, on the
// newest engine that has a handler for it, and keeps the reply (success, error or notImplemented).
package io.flutter.plugin.common;

import io.flutter.embedding.engine.FlutterEngine;

public final class DartSide {
  private DartSide() {}

  /** Calls the method; the reply may come later (see Reply.isAnswered). */
  public static Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply();
    for (FlutterEngine engine : FlutterEngine.engines()) {
      MethodChannel.MethodCallHandler handler =
          engine.getDartExecutor().getMethodCallHandler(channel);
      if (handler != null) {
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
      }
    }
    reply.error("no-handler", "no handler on channel " + channel, null);
    return reply;
  }

  /** The reply of one call. */
  public static final class Reply implements MethodChannel.Result {
    public enum Kind { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED }

    private Kind kind = Kind.PENDING;
    private Object value;
    private String errorCode;
    private String errorMessage;

    public Kind kind() {
      return kind;
    }

    public Object value() {
      return value;
    }

    public String errorCode() {
      return errorCode;
    }

    public boolean isAnswered() {
      return kind != Kind.PENDING;
    }

    private void answer(Kind kind) {
      if (isAnswered()) {
        throw new IllegalStateException("Reply already submitted");
      }
      this.kind = kind;
    }

    @Override
    public void success(Object result) {
      answer(Kind.SUCCESS);
      value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
      answer(Kind.ERROR);
      errorCode = code;
      errorMessage = message;
      value = details;
    }

    @Override
    public void notImplemented() {
      answer(Kind.NOT_IMPLEMENTED);
    }

    @Override
    public String toString() {
      switch (kind) {
        case SUCCESS:
          return "success " + value;
        case ERROR:
          return "error " + errorCode + ": " + errorMessage;
        case NOT_IMPLEMENTED:
          return "notImplemented";
        default:
          return "no answer yet";
      }
    }
  }
}
