/*
 * Holds the settings for parsing a delimited text file: the field separator, an optional comment
 * character, how many leading lines to skip, and how the header is found. There are three header
 * modes: a line prefix, a fixed row count, or a blank line ending the header. They are mutually
 * exclusive. Each header setter throws IllegalStateException while another mode is set. Clearing
 * that mode back to null or false first makes the choice open again.
 */
package com.teltavo.utils;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ParsedFileParameters {

   public static final char DEFAULT_SEPARATOR_CHARACTER = ',';
   public static final char DEFAULT_COMMENT_CHARACTER = '#';

   /**
    * A primitive char, so it is never null; the no-argument constructor sets it to a comma.
    */
   private char sep;

   /**
    * May be null, in which case the single-character clash checks in the setters are skipped.
    */
   private Character commentCharacter;

   private String headerPrefix;

   /**
    * Starts at 0, so no lines are skipped unless this is set.
    */
   private Integer linesToSkip = 0;

   private Integer headerRowsQty;

   private Boolean headerSeparatedByBlankLine = false;
   
   private Boolean useFirstFieldInHeaderAsRecordType = false;

   public ParsedFileParameters() {
      sep = DEFAULT_SEPARATOR_CHARACTER;
      commentCharacter = DEFAULT_COMMENT_CHARACTER;
   }

   /**
    * Leaves every header mode unset and skips no lines; commentChar may be null here, unlike the
    * primitive separator.
    */
   public ParsedFileParameters(char sep, Character commentChar) {
      this.sep = sep;
      this.commentCharacter = commentChar;
   }

   public char getSep() {
      return sep;
   }

   public void setSep(char sep) {
      this.sep = sep;
   }

   public String getHeaderPrefix() {
      return headerPrefix;
   }

   public void setHeaderPrefix(String headerPrefix) {
      Preconditions.checkState(null == headerRowsQty, "HeaderPrefix and HeaderRowQty are mutually exclusive");
      Preconditions.checkState(!headerSeparatedByBlankLine, "HeaderPrefix and BlankLineSeparatesHeader are mutually exclusive");
      if (headerPrefix != null) {
         // Rejects a one-character prefix equal to the comment character. For example, prefix "#"
         // with comment '#' throws IllegalArgumentException, while "##" is accepted.
         // setCommentCharacter runs the same check from the other side, so the rule holds
         // whichever is set first.
         Preconditions.checkArgument(headerPrefix.length() != 1 || commentCharacter == null || commentCharacter != headerPrefix.charAt(0),
                                     "HeaderPrefix and CommentCharacter cannot be the same single character.");
      }
      this.headerPrefix = headerPrefix;
   }

   public Integer getLinesToSkip() {
      return linesToSkip;
   }

   public void setLinesToSkip(Integer linesToSkip) {
      this.linesToSkip = linesToSkip;
   }

   public Integer getHeaderRowsQty() {
      return headerRowsQty;
   }

   public void setHeaderRowsQty(Integer headerRowsQty) {
      Preconditions.checkState(null == headerPrefix, "HeaderRowQty and HeaderPrefix are mutually exclusive");
      Preconditions.checkState(!headerSeparatedByBlankLine, "HeaderRowQty and BlankLineSeparatesHeader are mutually exclusive");
      this.headerRowsQty = headerRowsQty;
   }
   
   public Boolean isHeaderSeparatedByBlankLine() {
      return headerSeparatedByBlankLine;
   }

   public void setHeaderSeparatedByBlankLine(Boolean headerSeparatedByBlankLine) {
      Preconditions.checkState(null == headerPrefix, "HeaderSeparatedByBlankLine and HeaderPrefix are mutually exclusive");
      Preconditions.checkState(null == headerRowsQty, "HeaderSeparatedByBlankLine and HeaderRowsQty are mutually exclusive");
      this.headerSeparatedByBlankLine = headerSeparatedByBlankLine;
   }

   public Boolean isUseFirstFieldInHeaderAsRecordType() {
      return useFirstFieldInHeaderAsRecordType;
   }

   public void setUseFirstFieldInHeaderAsRecordType(Boolean useFirstFieldInHeaderAsRecordType) {
      this.useFirstFieldInHeaderAsRecordType = useFirstFieldInHeaderAsRecordType;
   }
   
   public Character getCommentCharacter() {
      return commentCharacter;
   }

   public void setCommentCharacter(Character commentCharacter) {
      if (commentCharacter != null) {
         Preconditions.checkArgument(headerPrefix == null || headerPrefix.length() != 1 || headerPrefix.charAt(0) != commentCharacter,
                                     "HeaderPrefix and CommentCharacter cannot be the same single character.");
      }
      this.commentCharacter = commentCharacter;
   }


   /**
    * Lists every field, one per line, found by reflection, so new fields appear without changes
    * here.
    */
   @Override
   public String toString() {
      return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
   }
}
