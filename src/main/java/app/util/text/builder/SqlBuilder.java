package app.util.text.builder;

public class SqlBuilder {
    //以给定文本开始拼接
    public static StringBuilder startWith(String text) {
        return new StringBuilder(text);
    }
}
