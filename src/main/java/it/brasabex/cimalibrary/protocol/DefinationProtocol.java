package it.brasabex.cimalibrary.protocol;

/**
 * Meanings of the http codes the CIMA device answers with.
 */
public class DefinationProtocol {

    public enum CodeReponse {
        SUCCES, AUTH_REQUIRED, NOT_FOUND, NOT_READY, ERROR;

        /**
         * 2xx success, 401 and 403 authentication, 404 not found, 409 and 503 device not ready,
         * anything else error.
         */
        public static CodeReponse getCode(int statusCode) {
            if (statusCode >= 200 && statusCode < 300)
                return SUCCES;
            switch (statusCode) {
                case 401:
                case 403:
                    return AUTH_REQUIRED;
                case 404:
                    return NOT_FOUND;
                case 409:
                case 503:
                    return NOT_READY;
                default:
                    return ERROR;
            }
        }
    }
}
