package net.jalsavo.basekit;

/**
 * Native side of the script export. Each call carries the calling script context.
 */
public interface BKBiometricManagerExportImpl {
    void scriptAuthenticateWithHandler(BKScriptContext context, Object handler);          // 생체 인증을 수행한다. handler:function(success)
    boolean scriptAvailable(BKScriptContext context);                                      // 지문인식 가능 여부
}
