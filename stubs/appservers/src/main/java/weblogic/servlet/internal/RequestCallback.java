package weblogic.servlet.internal;

/**
 * 대역(stand-in): WebLogic 의 요청 콜백. JavelinxJSPStub.reportCompilationErrorIfNeccessary 의 인자 타입으로만 쓰인다.
 */
public interface RequestCallback {
}
