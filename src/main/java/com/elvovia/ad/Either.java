package com.elvovia.ad;

/**
 * 2つの型のいずれか一方の値を保持する型.
 */
final class Either<S, T> {
    /** 左側の値. 右側の値を保持しているときはnull */
    final S left;
    /** 右側の値. 左側の値を保持しているときはnull */
    final T right;

    private Either(S s, T t) {
        left = s;
        right = t;
    }

    /**
     * 左側の値を保持するインスタンスを生成
     *
     * @param s 左側の値
     * @param <S> sの型
     * @param <T> 右側の値の型
     * @return 生成したインスタンス
     */
    static <S, T> Either<S, T> ofLeft(S s) {
        return new Either<>(s, null);
    }

    /**
     * 右側の値を保持するインスタンスを生成
     * @param t 右側の値
     * @param <S> 左側の値の型
     * @param <T> tの型
     * @return 生成したインスタンス
     */
    static <S, T> Either<S, T> ofRight(T t) {
        return new Either<S, T>(null, t);
    }

    /**
     * 左側の値を保持しているかどうかを判定
     * @return 左側の値がnullでないかどうか
     */
    final boolean isLeft() {
        return left != null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        @SuppressWarnings("unchecked")
        Either<S, T> either = (Either<S, T>) obj;
        if (left != null ? !left.equals(either.left) : either.left != null) return false;
        return right != null ? right.equals(either.right) : either.right == null;
    }

    @Override
    public final int hashCode() {
        int result = left != null ? left.hashCode() : 0;
        result = 31 * result + (right != null ? right.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "Either{" + "left=" + left + ", right=" + right + '}';
    }
}
