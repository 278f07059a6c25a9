/*
 * Plain bean for the norletra_book table; the two-argument constructor leaves id null so that
 * insert assigns it.
 */
package com.norletra.mybatis;

/**
 * 使用方项目的实体
 */
public class Book {
    private Long id;
    private String title;
    private Integer score;

    public Book() {
    }

    public Book(String title, Integer score) {
        this.title = title;
        this.score = score;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Integer getScore() { return score; }
    public void setScore(Integer score) { this.score = score; }
}
