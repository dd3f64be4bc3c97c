package printing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Команды ESC/POS для текстового чека
 */
public class EscPosPrinter {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    // кодовая страница PC866 (кириллица) в таблице ESC t
    private static final byte CODE_PAGE_PC866 = 17;

    /**
     * Инициализация принтера, текст в кодировке PC866, прогон бумаги и отрезка
     */
    public static byte[] format(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{ESC, '@'});
        write(out, new byte[]{ESC, 't', CODE_PAGE_PC866});
        write(out, (text == null ? "" : text.replace("\r\n", "\n")).getBytes(Charset.forName("IBM866")));
        write(out, new byte[]{'\n', '\n', '\n', '\n'});
        write(out, new byte[]{GS, 'V', 1});
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
