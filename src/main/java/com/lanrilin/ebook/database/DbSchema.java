/*
 * Defines the SQLite schema for two tables, ebook and ebookreadrecord, as column enums plus CREATE
 * TABLE builders. Each enum constant pairs a column name with a position equal to its declaration
 * order. A query whose projection lists the names in enum order therefore returns each column at
 * its columnIndex. The DAO relies on this when it reads cursors by index and writes ContentValues
 * by name, and the helper runs the builders when the database is created or upgraded.
 */
package com.lanrilin.ebook.database;

public class DbSchema {

    public static class EbookTable {

        public enum EbookColumn {

            IDENTITY("identity", 0),
            ID("id", 1),
            TITLE("title", 2),
            IMG("img", 3),
            AUTHOR("author", 4),
            CATEGORY("category", 5),
            SUMMARY("summary", 6);

            public final String columnName;

            /**
             * Cursor position of this column, valid only when the query projection follows enum
             * order, as columnNames() produces.
             */
            public final int columnIndex;

            EbookColumn(String columnName, int columnIndex) {
                this.columnName = columnName;
                this.columnIndex = columnIndex;
            }

            /**
             * Returning the bare column name lets a constant be concatenated straight into SQL
             * text.
             */
            @Override
            public String toString() {
                return this.columnName;
            }

            /**
             * Builds the projection from values(), which follows declaration order, so index i
             * holds the name whose columnIndex is i.
             */
            public static String[] columnNames() {
                EbookColumn[] values = EbookColumn.values();
                String[] columnNames = new String[values.length];
                for(int i = 0; i < columnNames.length; ++i) {
                    columnNames[i] = values[i].columnName;
                }
                return columnNames;
            }
        }

        /**
         * Yields CREATE TABLE IF NOT EXISTS ebook( identity TEXT PRIMARY KEY, id INTEGER, ...
         * summary TEXT );, so running it on an existing table does nothing, and because identity
         * is the key, a second row with the same identity is rejected.
         */
        public static String buildCreateSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ")
                    .append("ebook").append("( ")
                    .append(EbookColumn.IDENTITY.columnName).append(" TEXT PRIMARY KEY, ")
                    .append(EbookColumn.ID.columnName).append(" INTEGER, ")
                    .append(EbookColumn.TITLE.columnName).append(" TEXT, ")
                    .append(EbookColumn.IMG.columnName).append(" TEXT, ")
                    .append(EbookColumn.AUTHOR.columnName).append(" TEXT, ")
                    .append(EbookColumn.CATEGORY.columnName).append(" TEXT,")
                    .append(EbookColumn.SUMMARY.columnName).append(" TEXT ").append(");");
            return builder.toString();
        }

    }

    public static class ReadRecordTable {

        public enum ReadRecordColumn {

            IDENTITY("identity", 0),
            ID("id", 1),
            TITLE("title", 2),
            IMG("img", 3),
            AUTHOR("author", 4),
            CATEGORY("category", 5),
            SUMMARY("summary", 6),
            /**
             * READTIME sits at index 7, after the seven columns shared with EbookColumn, so the
             * first seven positions line up across both tables.
             */
            READTIME("readtime", 7);

            public final String columnName;

            public final int columnIndex;

            ReadRecordColumn(String columnName, int columnIndex) {
                this.columnName = columnName;
                this.columnIndex = columnIndex;
            }

            @Override
            public String toString() {
                return this.columnName;
            }
        }

        public static String buildCreateSql() {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE IF NOT EXISTS ")
                    .append("ebookreadrecord").append("( ")
                    .append(ReadRecordColumn.IDENTITY.columnName).append(" TEXT PRIMARY KEY, ")
                    .append(ReadRecordColumn.ID.columnName).append(" INTEGER, ")
                    .append(ReadRecordColumn.TITLE.columnName).append(" TEXT, ")
                    .append(ReadRecordColumn.IMG.columnName).append(" TEXT, ")
                    .append(ReadRecordColumn.AUTHOR.columnName).append(" TEXT, ")
                    .append(ReadRecordColumn.CATEGORY.columnName).append(" TEXT,")
                    .append(ReadRecordColumn.SUMMARY.columnName).append(" TEXT, ")
                    .append(ReadRecordColumn.READTIME.columnName).append(" INTEGER ").append(");");
            return builder.toString();
        }

    }
}
